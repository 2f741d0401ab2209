/*
 * Serves as the interpreter for ASM's Analyzer, tracking which values and instructions depend on
 * variational data. Each operation returns a VValue when its inputs or the instruction are
 * variational. It also records per-instruction flags in the shared control-flow graph: setVlocal
 * marks instructions that produce or copy a variational value, and setV marks branches and
 * switches whose tested operand is variational. Because newValue wraps every non-void type, values
 * the superclass builds through newValue start out variational, while values it returns directly,
 * such as integer constants, do not. merge keeps values variational across control-flow joins, so
 * the Analyzer's fixpoint spreads the flag along every path.
 */
package cmu.samplej.instrumentation.vanalysis;

import cmu.samplej.instrumentation.InstrumentationUtils;
import cmu.samplej.instrumentation.controlflow.AControlFLowGraph;

import java.util.List;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.IntInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.AnalyzerException;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicInterpreter;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

public class VInterpreter extends BasicInterpreter {
    /**
     * Shared with the caller. Operations write their flags here by instruction index, and several
     * of them also read isV to see whether the instruction itself was already marked.
     */
    private final AControlFLowGraph cfg;
    
    public VInterpreter(AControlFLowGraph cfg) {
        super(ASM8);
        this.cfg = cfg;
    }

    @Override
    public BasicValue copyOperation(AbstractInsnNode insn, BasicValue value)
            throws AnalyzerException {
        // Loads, stores and stack copies are flagged when the instruction is marked or the copied
        // value is variational. The value is rewrapped only when the instruction is marked; a
        // VValue input is returned as it is, so the result is variational in both cases.
        if(cfg.isV(InstrumentationUtils.getInstrIndex(insn)) ||
                value instanceof VValue){
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
        } else {
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), false);
        }
        if(cfg.isV(InstrumentationUtils.getInstrIndex(insn)) && value != null){
            return VValue.getVValue(value.getType());
        }
        return value;
    }

    @Override
    public BasicValue unaryOperation(AbstractInsnNode insn, BasicValue value)
            throws AnalyzerException {
        BasicValue res =  super.unaryOperation(insn, value);
        switch (insn.getOpcode()) {
        case IFEQ:
        case IFNE:
        case IFLT:
        case IFGE:
        case IFGT:
        case IFLE:
        case TABLESWITCH:
        case LOOKUPSWITCH:
        case IFNULL:
        case IFNONNULL:
            // A conditional jump or switch on a variational operand marks the instruction itself
            // with setV. copyOperation, the default branches here and VarInstrumenter all read
            // this mark through isV.
            if(value instanceof VValue){
                cfg.setV(InstrumentationUtils.getInstrIndex(insn));
            }  
            return res;
        case GETFIELD:
        case ARRAYLENGTH:
            // Every field read and every array length is treated as variational, whatever the
            // object reference is.
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
            return VValue.getVValue(res.getType());  
        case NEWARRAY:
            // A variational size returns the superclass result unchanged after flagging. Otherwise
            // the array value is built with super.newValue, which bypasses this class's newValue,
            // so the result is a plain BasicValue. Example: new int[3] with a constant size
            // reaches T_INT and returns the superclass value for [I.
            if(value instanceof VValue){       
                cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
                return res;
            }
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), false);
            switch (((IntInsnNode) insn).operand) {
            case T_BOOLEAN:
                return super.newValue(Type.getType("[Z"));
            case T_CHAR:
                return super.newValue(Type.getType("[C"));
            case T_BYTE:
                return super.newValue(Type.getType("[B"));
            case T_SHORT:
                return super.newValue(Type.getType("[S"));
            case T_INT:
                return super.newValue(Type.getType("[I"));
            case T_FLOAT:
                return super.newValue(Type.getType("[F"));
            case T_DOUBLE:
                return super.newValue(Type.getType("[D"));
            case T_LONG:
                return super.newValue(Type.getType("[J"));
            default:
                throw new AnalyzerException(insn, "Invalid array type");
            }

        default:
            // A null result, as from returns, throws or static field stores, is never wrapped;
            // only the flag is set.
            if((cfg.isV(InstrumentationUtils.getInstrIndex(insn)) || value instanceof VValue) && res != null){
                cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
                return VValue.getVValue(res.getType());
            } else {
                cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), res instanceof VValue);
            }
            return res;
        }
        
    }
    
    @Override
    public BasicValue newOperation(AbstractInsnNode insn) throws AnalyzerException {
        BasicValue res = super.newOperation(insn);
        // Every static field read is variational except the compiler-generated assertion flag,
        // which gets a fresh plain BasicValue so that assert checks do not spread the flag.
        if(insn.getOpcode() == GETSTATIC){
            // $assertionsDisabled is never treated as variational
            if("$assertionsDisabled".equals(((FieldInsnNode) insn).name)){
                return new BasicValue(res.getType());
            }
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
            return VValue.getVValue(res.getType());
        } else {
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), res instanceof VValue);
            return res;
        } 
    }
     
    @Override
    public BasicValue newValue(Type type) {
        // A null type is how the Analyzer asks for an empty slot, so the uninitialized marker is
        // returned unwrapped. Other types go through the superclass first, which collapses small
        // integer types to int and reference types to one Object value. For example, SHORT becomes
        // INT_VALUE and then V_INT_VALUE, while String becomes a new VValue of the Object type.
        if (type == null) {
            return BasicValue.UNINITIALIZED_VALUE;
        }
        switch (type.getSort()) {
        case Type.VOID:
            return null;
        default:
            return VValue.getVValue(super.newValue(type).getType());
        }
    }
   
    @Override
    public BasicValue binaryOperation(final AbstractInsnNode insn,
                                      final BasicValue value1,
                                      final BasicValue value2)
            throws AnalyzerException {
        // Compare-and-branch instructions push nothing, so null is returned without calling the
        // superclass; a variational operand on either side marks the branch with setV.
        switch (insn.getOpcode()) {
        case IF_ICMPEQ:
        case IF_ICMPNE:
        case IF_ICMPLT:
        case IF_ICMPGE:
        case IF_ICMPGT:
        case IF_ICMPLE:
        case IF_ACMPEQ:
        case IF_ACMPNE:
            if(value1 instanceof VValue || value2 instanceof VValue){
                cfg.setV(InstrumentationUtils.getInstrIndex(insn));
            }
            return null;
        default:
            BasicValue res = super.binaryOperation(insn, value1, value2);
            // Arithmetic, comparisons and array loads become variational when the instruction is
            // marked or either operand is; null results, as from field stores, stay null.
            if(res != null && (cfg.isV(InstrumentationUtils.getInstrIndex(insn)) ||
                    value1 instanceof VValue || value2 instanceof VValue)){
                cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
                return VValue.getVValue(res.getType());
            } else {
                cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), false);
            }
            return res;
        }
    }

    @Override
    public BasicValue ternaryOperation(final AbstractInsnNode insn,
                                       final BasicValue value1,
                                       final BasicValue value2,
                                       final BasicValue value3)
            throws AnalyzerException {
        // Any variational operand of an array store flags the instruction, and the returned value
        // takes value1's type, which is the array reference.
        if(value1 instanceof VValue ||
                value2 instanceof VValue || value3 instanceof VValue){
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), true);
            return VValue.getVValue(value1.getType());
        } else {
            cfg.setVlocal(InstrumentationUtils.getInstrIndex(insn), false);
            return super.ternaryOperation(insn, value1, value2, value3);
        }
    }

    @Override
    public BasicValue merge(final BasicValue value1, final BasicValue value2) {
        // Joins keep variational status when both types are in the same family. Trace: V_INT_VALUE
        // merged with INT_VALUE gives value1 type V_INT_TYPE, match reports both as int, and
        // getVValue(V_INT_TYPE) falls to its last branch and returns a new VValue of V_INT_TYPE.
        // Types from different families go to the superclass merge.
        if((value1 instanceof VValue || value2 instanceof VValue) && VValue.match(value1.getType(), value2.getType())){
            return VValue.getVValue(value1.getType());
        }
        return super.merge(value1, value2);
    }
    
    @Override
    public BasicValue naryOperation(AbstractInsnNode insn,
            List<? extends BasicValue> values) throws AnalyzerException {
        // Method calls, invokedynamic and multi-dimensional arrays always give a variational
        // result when there is one. A void call reaches this class's newValue through the
        // superclass and comes back null. No cfg flags are set here.
        BasicValue res = super.naryOperation(insn, values);
        if( res == null || res.getType() == null
                ){
            return res;
        }
        return VValue.getVValue(res.getType());  
    }
}
