/*
 * Adds nothing; SdkRuntime.context is the same field as XSBusi.context.
 */
package sdk.core.impl.main;

import com.valrera.android.xsbusi.XSBusi;

public class SdkRuntime extends XSBusi {
}
