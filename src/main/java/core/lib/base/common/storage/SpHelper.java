/*
 * Adds nothing; its static methods are PrefsHelper's, working on the same store.
 */
package core.lib.base.common.storage;

import core.sdk.base.support.prefs.PrefsHelper;

public class SpHelper extends PrefsHelper {
}
