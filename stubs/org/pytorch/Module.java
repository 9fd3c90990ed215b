/*
 * Stand-in for PyTorch Mobile's Module, whose native library does not load on a desktop JVM: it
 * hands the TorchScript file on to libtorch through DJL's PyTorch engine. Tensors are float32.
 */
package org.pytorch;

import ai.djl.MalformedModelException;
import ai.djl.Model;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;
import ai.djl.ndarray.types.Shape;
import ai.djl.training.ParameterStore;

import java.io.IOException;
import java.nio.file.Paths;

public class Module {

  private final Model model;

  private Module(Model model) {
    this.model = model;
  }

  public static Module load(String modelPath) {
    Model model = Model.newInstance(modelPath, "PyTorch");
    try {
      model.load(Paths.get(modelPath));
    } catch (IOException | MalformedModelException e) {
      model.close();
      throw new IllegalArgumentException("Cannot load " + modelPath, e);
    }
    return new Module(model);
  }

  public IValue forward(IValue... inputs) {
    try (NDManager manager = model.getNDManager().newSubManager()) {
      NDList list = new NDList();
      for (IValue input : inputs) {
        Tensor tensor = input.toTensor();
        // This stub reads every input tensor as float32 and accepts only tensor inputs. PyTorch
        // Mobile's Module passes each input with its own dtype and also takes non-tensor IValues.
        list.add(manager.create(tensor.getDataAsFloatArray(), new Shape(tensor.shape())));
      }
      NDArray result = model.getBlock()
          .forward(new ParameterStore(manager, false), list, false).singletonOrThrow();
      return IValue.from(Tensor.fromBlob(result.toFloatArray(), result.getShape().getShape()));
    }
  }

  public void destroy() {
    model.close();
  }
}
