// Stand-in for the randombits intercom API: what a plugin offers to other plugins (such as a bundle of suppliers).
package org.randombits.confluence.intercom;

public interface ConnectionBundle {
}
