package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;
import cmu.samplej.instrumentation.controlflow.ControlFlowGraph;

import java.util.List;

import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.LabelNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * Logs entry into a stack-map frame only where the control-flow graph shows more than one
 * predecessor for the block.
 */
public class FrameInstrumenter extends IInstrumenter {

	public FrameInstrumenter(Instrumenter instrumenter) {
		super(instrumenter);
	}

	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, AbstractInsnNode instr,
			int line) {
		instructions.add(instr);
		// With any other cfg type the frame is always logged, as no predecessor information is
		// available.
		if (instrumenter.cfg instanceof ControlFlowGraph) {
			ControlFlowGraph cfggraph = (ControlFlowGraph) instrumenter.cfg;
			if (cfggraph.vNodes.isEmpty()) {
				// No v in control graph instructions. No frame instrumentation.
				return false;
			}
			// Walk back to the label preceding this frame.
			int tempIndex = instrumenter.index - 1;
			AbstractInsnNode tempInstr = instr.getPrevious();
			// This relies on a LabelNode coming before every frame; the index goes down once for
			// each node passed.
			while (!(tempInstr instanceof LabelNode)) {
				tempInstr = tempInstr.getPrevious();
				tempIndex--;
			}
			// tempIndex is the index of the starting label of the current node.
			// Get predecessor frames.
			List<Integer> list = ((ControlFlowGraph) instrumenter.cfg).toFrom.get(tempIndex);
			if (list == null)
				return false;
			// A block with no recorded predecessors, or with one, gives no new path information,
			// so nothing is logged.
			if (list.size() == 1) {
				// A single predecessor needs no frame logging.
				return false;
			}
		}
		instructions.add(new LdcInsnNode(instrumenter.index));
		instructions.add(
				new MethodInsnNode(INVOKESTATIC, getLoggerClass(), "frame", createSignature(method, int.class), false));
		return true;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		if (instr.getType() == AbstractInsnNode.FRAME)
			return true;
		return false;
	}

}
