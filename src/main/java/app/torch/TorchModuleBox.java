/*
 * Lets a PyTorch Module be handled as an AutoCloseable; closing the box destroys the module.
 */
package app.torch;

import org.pytorch.Module;

public class TorchModuleBox implements AutoCloseable {

    public final Module module;

    public TorchModuleBox(Module module) {
        this.module = module;
    }

    @Override
    public void close() throws Exception {
        module.destroy();
    }
}
