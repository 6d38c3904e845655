/*
 * Requests keyboard focus for the control layer's input field. ShowOnStartListener posts it to the
 * layer view so it runs after the input has been shown.
 */
package peltedor.layer.callbacks;

import com.fentavio.peltedor.storylypresenter.storylylayer.ControlLayer;

public final class FocusRunnable implements Runnable {
        public final ControlLayer layer;

        public FocusRunnable(ControlLayer controlLayer) {
            this.layer = controlLayer;
        }

        @Override
        public final void run() {
            ControlLayer.getInputField(this.layer).requestFocus();
        }
}
