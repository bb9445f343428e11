# Faz os dois modelos mínimos dos testes do OnnxEngine (python3-onnx do Debian): python3 fazer.py
import onnx
from onnx import TensorProto, helper as h

def salvar(nome, no, entrada, saida):
    grafo = h.make_graph([no], nome, [entrada], [saida])
    onnx.save(h.make_model(grafo, opset_imports=[h.make_opsetid("", 13)]), nome + ".onnx")

# NCHW float [1,3,4,4] -> média de cada canal [1,3]
salvar("medias", h.make_node("ReduceMean", ["pixel_values"], ["medias"], axes=[2, 3], keepdims=0),
       h.make_tensor_value_info("pixel_values", TensorProto.FLOAT, [1, 3, 4, 4]),
       h.make_tensor_value_info("medias", TensorProto.FLOAT, [1, 3]))
# NHWC int32 [1,4,4,3] -> os mesmos pixels em float
salvar("pixels", h.make_node("Cast", ["imagem"], ["pixels"], to=TensorProto.FLOAT),
       h.make_tensor_value_info("imagem", TensorProto.INT32, [1, 4, 4, 3]),
       h.make_tensor_value_info("pixels", TensorProto.FLOAT, [1, 4, 4, 3]))
