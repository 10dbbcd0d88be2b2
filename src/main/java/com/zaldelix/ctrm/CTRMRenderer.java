/*
 * Renderer that CTRMView builds and installs; it adds nothing to ZRenderer.
 */
package com.zaldelix.ctrm;

import com.zf.ZRenderer;

public class CTRMRenderer extends ZRenderer {
    public CTRMRenderer (CTRMActivity activity)
    {
    }
}
