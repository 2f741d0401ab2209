package cmu.samplej.instrumentation;

import java.lang.reflect.Field;

import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * Lookups on the instructions of the method being analyzed or rewritten.
 */
public class InstrumentationUtils {

	/**
	 * A failure here fails class initialization, and every later use of this class then throws
	 * NoClassDefFoundError.
	 */
	private static final Field INDEX_FIELD;
	static {
		try {
			INDEX_FIELD = AbstractInsnNode.class.getDeclaredField("index");
			INDEX_FIELD.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private InstrumentationUtils() {
	}

	/**
	 * The first local variable table entry of slot var whose scope end is at or after insn; scope
	 * start is not checked. Null where there is none, and where the method has no table.
	 */
	public static LocalVariableNode getLocalVariableNode(MethodNode method, int var, AbstractInsnNode insn) {
		if (method.localVariables == null) {
			return null;
		}
		int insnIndex = getInstrIndex(insn);
		for (LocalVariableNode local : method.localVariables) {
			// Scope start is not checked, so an entry can match before its scope begins, such as a
			// local's first store, which precedes its start label. With a reused slot, the first
			// listed entry whose end is not yet passed wins.
			if (local.index == var && getInstrIndex(local.end) >= insnIndex) {
				return local;
			}
		}
		return null;
	}

	/**
	 * The position of insn in its instruction list, read from AbstractInsnNode's private index
	 * field; it changes once the node is moved into another list.
	 */
	public static int getInstrIndex(AbstractInsnNode insn) {
		try {
			return INDEX_FIELD.getInt(insn);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
