/*
 * Adds nothing; it is another name for PrefsHelper's static methods and store.
 */
package sdk.core.impl.common.storage;

import core.sdk.base.support.prefs.PrefsHelper;

public class SpHelper extends PrefsHelper {
}
