/*
 * Backend contract: PushPlugin calls initialize once, then setTags whenever the handler becomes
 * ready.
 */
package com.dorrelia.push;

public interface PushProvider {
    void initialize();
    void setTags(String[] tags);
}
