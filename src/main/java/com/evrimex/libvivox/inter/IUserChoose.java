/*
 * Answer to the privacy dialog: PrivacyEr calls agree on accept or stored consent, and refuse on
 * decline.
 */
package com.evrimex.libvivox.inter;

public interface IUserChoose {
    void agree();

    void refuse();
}
