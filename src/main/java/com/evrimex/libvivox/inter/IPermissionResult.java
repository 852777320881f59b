/*
 * Callback for a permission check; PermissionEr calls prepared when nothing it asks for is
 * missing.
 */
package com.evrimex.libvivox.inter;

public interface IPermissionResult {
    void prepared();

    void notReady();
}
