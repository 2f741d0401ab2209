/*
 * Adds logging in front of a method's local-variable stores when the analysis marks the store, or
 * the value being stored, as variational. instrumentInstruction receives each instruction that
 * applies() accepts. It appends any logging instructions to the new list and then appends the
 * original instruction, so the logging runs just before the store. The logging sequence copies the
 * value about to be stored, may load the slot's previous value, pushes the variable name, the
 * instruction index and the source line, and then calls a static localInstruction method on the
 * logger class. It relies on the instrumenter's current index, its analysis frames and its
 * control-flow graph flags all referring to the instruction being processed.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.InstrumentationException;
import cmu.samplej.instrumentation.InstrumentationUtils;
import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

public class VarInstrumenter extends IInstrumenter{

    public VarInstrumenter(Instrumenter instrumenter) {
        super(instrumenter);
    }

    @Override
    public boolean instrumentInstruction(ClassNode clazz, MethodNode method,
            InsnList insnList, AbstractInsnNode instruction, int line) {
        // The cast holds because applies() accepts only VarInsnNode instances. The returned flag
        // reports whether logging code was added, while the next line keeps the original
        // instruction in every case, so loads and skipped stores pass through unchanged.
        boolean changed = instrumentLocalVarInstruction(method, insnList, (VarInsnNode) instruction, line);
        insnList.add(instruction);
        return changed;
    }

    @SuppressWarnings("unchecked")
    private boolean instrumentLocalVarInstruction(MethodNode method,
            InsnList insnList, VarInsnNode instruction, int line) {
        LocalVariableNode var = InstrumentationUtils.getLocalVariableNode(
                method, instruction.var, instruction);
        // When no LocalVariableNode is found for this slot at this instruction there is no name to
        // log, so nothing is added.
        if (var == null) {
            return false;
        }
        // Only instrument if the instruction or the value on top of the stack is variational
        if (instrumenter.cfg.isV(instrumenter.index) == false && 
                isVStack(0) == false) {
            return false;
        }
        // Only the five store opcodes are logged; loads and any other VarInsnNode, such as RET,
        // reach the default branch and return false.
        switch(instruction.getOpcode()){
            case Opcodes.ISTORE:
            case Opcodes.LSTORE:
            case Opcodes.FSTORE:
            case Opcodes.DSTORE:
            case Opcodes.ASTORE:
                // A store into a slot that isVLocal does not flag is not logged, even when the
                // check above passed.
                if (isVLocal(var.index) == false){
                    return false;
                }
                
                // The frames at the current index and at the one after it are read as the slot's
                // state before and after the store. A value with a null type is the uninitialized
                // marker, so if res2 has no type, nothing is logged.
                Frame<BasicValue> frame = instrumenter.frames[instrumenter.index];
                BasicValue res = frame.getLocal(var.index);
                frame = instrumenter.frames[instrumenter.index+1];
                BasicValue res2 = frame.getLocal(var.index);
                if(res2.getType() == null){
                    return false;
                }
                // The old value is loaded only if the slot already held a typed value. When the
                // variable's scope starts right after this store, this store is the variable's
                // first assignment and the slot's earlier content is not read. Example: for a
                // fresh declaration int x = 5, var.start is the label after ISTORE, so isInited
                // becomes false and only the new value is logged.
                boolean isInited = res.getType() != null;
                if(isInited && var.start.equals(instruction.getNext())){
                    isInited = false;
                }
                switch(instruction.getOpcode()){
                    case Opcodes.ISTORE:
                    case Opcodes.LSTORE:
                    case Opcodes.FSTORE:
                    case Opcodes.DSTORE:
                        // Long and double values take two stack slots, so DUP2 is needed to copy
                        // the whole value. The logging call consumes the copy, and the original
                        // value stays on the stack for the store.
                        if(instruction.getOpcode() == Opcodes.LSTORE || instruction.getOpcode() == Opcodes.DSTORE){
                            insnList.add(new InsnNode(Opcodes.DUP2));
                        } else {
                            insnList.add(new InsnNode(Opcodes.DUP));
                        }
                        // For a slot that already held a value, the load matching the store kind
                        // pushes the old value above the new one; the default case cannot be
                        // reached from the four outer cases.
                        if(isInited){
                            int loadOpcode;
                            switch(instruction.getOpcode()){
                                case Opcodes.ISTORE:
                                    loadOpcode = Opcodes.ILOAD;
                                    break;
                                case Opcodes.LSTORE:
                                    loadOpcode = Opcodes.LLOAD;
                                    break;
                                case Opcodes.FSTORE:
                                    loadOpcode = Opcodes.FLOAD;
                                    break;
                                case Opcodes.DSTORE:
                                    loadOpcode = Opcodes.DLOAD;
                                    break;
                                default:
                                    throw new InstrumentationException("Opcode not supported: " + instruction.getOpcode());
                            }
                            insnList.add(new VarInsnNode(loadOpcode, var.index));
                        }
                        // The stack before the call in the initialized case holds the new value
                        // copy, the old value, the name, the instruction index and the line; in
                        // the uninitialized case the old value is absent.
                        insnList.add(new LdcInsnNode(var.name));
                        insnList.add(new LdcInsnNode(instrumenter.index));
                        insnList.add(new LdcInsnNode(line));
                        // The descriptor must match what was pushed, so the initialized case
                        // passes res2's string form twice, once for the new value and once for the
                        // old one. The other case passes it once, and both cases follow it with
                        // String, int, int for the name, the index and the line.
                        if(isInited){
                            insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), "localInstruction",
                                     createSignature(method, res2.toString() + res2.toString(), String.class, int.class, int.class), false));
                        } else {
                            insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), "localInstruction",
                                     createSignature(method, res2.toString(), String.class, int.class, int.class), false));
                        }
                        break;
                    // References are logged as Object whatever their class, so one pair of
                    // signatures covers every ASTORE. The stack layout is the same as in the
                    // primitive case.
                    case Opcodes.ASTORE:
                        // objectref, objectref
                        insnList.add(new InsnNode(Opcodes.DUP));
                        if(isInited){
                            insnList.add(new VarInsnNode(Opcodes.ALOAD, var.index));
                        }
                        insnList.add(new LdcInsnNode(var.name));
                        insnList.add(new LdcInsnNode(instrumenter.index));
                        insnList.add(new LdcInsnNode(line));
                        if(isInited){
                            insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), "localInstruction",
                                createSignature(method, Object.class, Object.class, String.class, int.class, int.class), false));
                        } else {
                            insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), "localInstruction",
                                    createSignature(method, Object.class, String.class, int.class, int.class), false));
                        }
                        break;
                    default:
                        throw new InstrumentationException("opcode not supported: " + instruction.getOpcode());
                }
                return true;
            default : 
                return false;
        }
    }

    @Override
    public boolean applies(AbstractInsnNode instruction, MethodNode method) {
        // Every VarInsnNode is accepted, loads included; instrumentLocalVarInstruction decides
        // which ones actually get logging.
        if (instruction instanceof VarInsnNode) {
            return true;
        }
        return false;
    }

}
