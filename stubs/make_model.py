#!/usr/bin/env python3
"""Makes the stand-in for the speech model that models.example serves (the production model is
GigaAM v3 CTC, 225 MB, which cannot be had here). A stand-in, not that model: a small ONNX network
with the same interface, inputs `features` [1, 64, T] float and `feature_lengths` [1] int64, output
per-frame log-probabilities [1, (T-1)/4+1, V] over the vocabulary, computed from the features:
every fourth frame is normalized and passed through two dense layers and a log-softmax. Its
weights are seeded random numbers, so it spells what its arithmetic gives, not words.
Usage: make_model.py VOCAB_FILE OUTPUT_FILE (needs Debian's python3-onnx and python3-numpy)."""
import sys
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

vocab_file, output = sys.argv[1], sys.argv[2]
vocab_size = sum(1 for line in open(vocab_file, encoding="utf-8") if line.strip())
blank = vocab_size - 1
mels, hidden = 64, 4096
rng = np.random.default_rng(20240917)
w1 = (rng.standard_normal((mels, hidden)) / np.sqrt(mels)).astype(np.float32)
b1 = np.zeros(hidden, np.float32)
w2 = (rng.standard_normal((hidden, vocab_size)) * 3.0 / np.sqrt(hidden)).astype(np.float32)
b2 = np.zeros(vocab_size, np.float32)
b2[blank] = 1.0  # silence and steady sound lean to the blank token

initializers = [
    numpy_helper.from_array(w1, "w1"), numpy_helper.from_array(b1, "b1"),
    numpy_helper.from_array(w2, "w2"), numpy_helper.from_array(b2, "b2"),
    numpy_helper.from_array(np.array([0, 0, 0], np.int64), "starts"),
    numpy_helper.from_array(np.array([1, 64, 2**62], np.int64), "ends"),
    numpy_helper.from_array(np.array([0, 1, 2], np.int64), "axes"),
    numpy_helper.from_array(np.array([1, 1, 4], np.int64), "steps"),
    numpy_helper.from_array(np.array([1], np.int64), "one"),
    numpy_helper.from_array(np.array([4], np.int64), "four"),
    numpy_helper.from_array(np.array([1e-5], np.float32), "epsilon"),
]
nodes = [
    # frames 0, 4, 8, ...: (T - 1) / 4 + 1 of them
    helper.make_node("Slice", ["features", "starts", "ends", "axes", "steps"], ["sub"]),
    helper.make_node("Transpose", ["sub"], ["frames"], perm=[0, 2, 1]),           # [1, T', 64]
    helper.make_node("ReduceMean", ["frames"], ["mean"], axes=[2], keepdims=1),
    helper.make_node("Sub", ["frames", "mean"], ["centered"]),
    helper.make_node("Mul", ["centered", "centered"], ["squared"]),
    helper.make_node("ReduceMean", ["squared"], ["variance"], axes=[2], keepdims=1),
    helper.make_node("Add", ["variance", "epsilon"], ["variance_eps"]),
    helper.make_node("Sqrt", ["variance_eps"], ["deviation"]),
    helper.make_node("Div", ["centered", "deviation"], ["normalized"]),
    helper.make_node("MatMul", ["normalized", "w1"], ["h1"]),
    helper.make_node("Add", ["h1", "b1"], ["h1b"]),
    helper.make_node("Relu", ["h1b"], ["h1r"]),
    helper.make_node("MatMul", ["h1r", "w2"], ["logits_raw"]),
    helper.make_node("Add", ["logits_raw", "b2"], ["logits"]),
    helper.make_node("LogSoftmax", ["logits"], ["log_probs"], axis=2),
    helper.make_node("Sub", ["feature_lengths", "one"], ["len_minus"]),
    helper.make_node("Div", ["len_minus", "four"], ["len_div"]),
    helper.make_node("Add", ["len_div", "one"], ["encoded_lengths"]),
]
graph = helper.make_graph(
    nodes, "stand_in_ctc",
    [helper.make_tensor_value_info("features", TensorProto.FLOAT, [1, mels, "T"]),
     helper.make_tensor_value_info("feature_lengths", TensorProto.INT64, [1])],
    [helper.make_tensor_value_info("log_probs", TensorProto.FLOAT, [1, "T4", vocab_size]),
     helper.make_tensor_value_info("encoded_lengths", TensorProto.INT64, [1])],
    initializers,
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="rmk-stub")
model.ir_version = 7
onnx.checker.check_model(model)
onnx.save(model, output)
