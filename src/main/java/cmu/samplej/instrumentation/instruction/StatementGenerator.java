/*
 * Records a program's execution as a tree of SampleJMethod nodes and the statements created under
 * them. enter creates a node whose parent is the previous currentMethod, and exit and exitAll walk
 * back up that chain. The instruction methods build local, field, return, parameter, branch,
 * exception, new-object and frame statements, each given currentMethod and the shared context.
 * Primitive overloads wrap values in One and pass them to a few Intern methods, while Object
 * overloads first keep only Strings, Integers, enums or readable toString text. All state is
 * static: currentMethod, context, a suspension counter and two counting maps, and most paths
 * dereference currentMethod, so enter must come first.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.conditional.Conditional;
import cmu.conditional.One;
import cmu.samplej.Collector;
import cmu.samplej.instrumentation.Instrumenter;
import cmu.samplej.instrumentation.controlflow.AControlFLowGraph;
import cmu.samplej.statement.ExceptionStatement;
import cmu.samplej.statement.FieldStatement;
import cmu.samplej.statement.FrameStatement;
import cmu.samplej.statement.IFStatement2;
import cmu.samplej.statement.LocalStatement;
import cmu.samplej.statement.NewStatement;
import cmu.samplej.statement.ParameterStatement;
import cmu.samplej.statement.ReturnStatement;
import cmu.samplej.statement.SampleJMethod;
import cmu.varviz.trace.Method;

import de.fosd.typechef.featureexpr.FeatureExpr;
import de.fosd.typechef.featureexpr.FeatureExprFactory;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the central location for the static methods used as insertion points instructions during the
 * instrumentation process to create the {@link RecordStatement}s.
 */
public class StatementGenerator {

	/**
	 * Counter rather than flag: each disableInstrumentation adds one and each
	 * enableInstrumentation removes one, so nested suspensions only resume recording once every
	 * one has ended; recording happens only while it is 0.
	 */
	private static int instrumentationDisabled = 0;

	/**
	 * This method is used to trigger or suppress {@link RecordStatement} generation
	 * 
	 * @return if instrumentation is enabled
	 */
	private static final boolean isInstrumentationEnabled(){
		if(instrumentationDisabled==0){
			return true;
		}
		return false;
	}

	/**
	 * the SampleJMethod representing the currently executed method.
	 */
	public static SampleJMethod currentMethod = null;
	/**
	 * Feature expression stamped on every node and statement created from now on; starts as True
	 * and is replaced as a whole by setContext.
	 */
	private static FeatureExpr context = FeatureExprFactory.True();

	private StatementGenerator() {
	}

	/**
	 * Number of enter calls per method name while recording is on, e.g. entering "foo" three times
	 * leaves 3; nothing here resets it.
	 */
	public static Map<String,Integer> methodMap = new HashMap<String, Integer>();
	/**
	 * This create a {@link SampleJMethod} representing the currently executed method
	 * 
	 * @param name
	 *            the name of the method
	 * @param index
	 *            the instruction index
	 * @param line
	 *            the source line
	 */
	@SuppressWarnings("deprecation")
	public static void enter(String name, int index,int line) {
		if (isInstrumentationEnabled()) {
			Integer value = methodMap.get(name);
			if(value==null){
				value=0;
			}
			value++;
			methodMap.put(name, value);
				// The previous currentMethod becomes the parent, so the parent chain mirrors the
				// call stack that exit and exitAll later unwind.
				currentMethod = new SampleJMethod(name, currentMethod, line, context);
				currentMethod.setIndex(index);
		}
	}

	/**
	 * Sets the current {@link Method} to its parent.
	 */
	@SuppressWarnings("deprecation")
	public static void exit() {

		// The null check makes an exit with no matching enter a no-op instead of a
		// NullPointerException.
		if (isInstrumentationEnabled() && currentMethod != null) {
			currentMethod = (SampleJMethod) currentMethod.getParent();

		}
	}

	/**
	 * Sets the current {@link Method} to its parent until the stack depth is the same. It removes all Methods as long
	 * the current depth is bigger then the actual depth.
	 */
	@SuppressWarnings("deprecation")
	public static void exitAll() {
		if (isInstrumentationEnabled() && currentMethod != null) {
			// Reconciles the node chain with the real thread stack, for cases where exit calls
			// were skipped. Example: a chain depth of 5 and a stack depth of 3 pops 2 nodes; if
			// the stack is as deep or deeper, popMethods is 0 or negative and nothing is popped.
			int actualDepth = getActualStackDepth();
			int currentDepth = getCurrentDepth(currentMethod);
			int popMethods = currentDepth - actualDepth;

			while (popMethods-- > 0) {
				currentMethod = (SampleJMethod) currentMethod.getParent();
			}
		}
	}

	private static int getActualStackDepth() {
		// Elements 0 to 2 are getStackTrace, this method and exitAll, so counting starts at the
		// frame that called exitAll.
		StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
		int stackDepth = 0;
		// ignore the first 3 stack trace elements
		for (int i = 3; i < stackElements.length; i++) {
			StackTraceElement stackElement = stackElements[i];
			// Counting stops at the native reflective invocation frame, so frames of whatever
			// invoked the traced code reflectively are excluded; if no such frame exists the whole
			// remaining stack counts.
			if ((stackElement.getMethodName().equals("invoke0") && stackElement.getClassName().equals(
					"jdk.internal.reflect.NativeMethodAccessorImpl"))) {
				break;
			}
			stackDepth++;

		}
		return stackDepth;
	}

	private static int getCurrentDepth(Method currentMethod) {
		int depth = 0;
		while (currentMethod != null) {
			depth++;
			currentMethod = currentMethod.getParent();
		}
		// Subtracts one so the root node is not counted: a chain root -> a -> b gives 3 nodes and
		// returns 2.
		return depth - 1;
	}

	/**
	 * This method sets the current feature expression context, which is added to every {@link RecordStatement} created
	 * by the methods of this class.
	 * 
	 * @param ctx
	 *            the context to be set
	 */
	public static void setContext(FeatureExpr ctx) {
		// Only statements and nodes created after this call get the new context; existing ones
		// keep theirs.
		context = ctx;
	}

	public static void print() {
		// Requires a prior enter, since currentMethod is dereferenced without a check.
		currentMethod.printLabel(new PrintWriter(System.out));

	}

	public static void setFile(String fileName, String name) {
		if (isInstrumentationEnabled()) {
			// Overwrites the file and name of the current node; like print, it needs currentMethod
			// to be non-null.
			currentMethod.setFile(fileName);
			currentMethod.setName(name);
		}
	}

	/**
	 * The primitive overloads below all follow one pattern: wrap each value in One and delegate;
	 * the single-value form records an initialisation, the two-value form an assignment with its
	 * previous value.
	 */
	public static void localInstruction(boolean value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(boolean value, boolean oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	/**
	 * Overloads without an owner pass null, which fieldInstructionIntern turns into
	 * System.identityHashCode(null), that is 0.
	 */
	public static void fieldInstruction(boolean value, boolean oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(boolean value,Object owner, boolean oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(byte value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(byte value, byte oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(byte value, byte oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(byte value,Object owner, byte oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(short value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(short value, short oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(short value, short oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(short value,Object owner, short oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(char value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(char value, char oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(char value, char oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(char value,Object owner, char oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(int value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(int value, int oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(int value, int oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(int value,Object owner, int oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(long value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(long value, long oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(long value, long oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(long value,Object owner, long oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(float value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(float value, float oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(float value, float oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(float value,Object owner, float oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(double value, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value), stringValue,index,line);
		
	}

	public static void localInstruction(double value, double oldValue, String stringValue, int index,int line) {
		localInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line);
		
	}

	public static void fieldInstruction(double value, double oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,null);
		
	}
	
	public static void fieldInstruction(double value,Object owner, double oldValue, String stringValue, int index, int line) {
		fieldInstructionIntern(One.valueOf(value),One.valueOf(oldValue), stringValue,index,line,owner);
		
	}

	public static void localInstruction(Object value, String stringValue, int index, int line) {
		if (isInstrumentationEnabled()) {
			// Strings and Integers are kept as objects, enums as their toString text, and other
			// objects only when createString gives readable text; anything it maps to "?" is not
			// recorded at all.
			if (value instanceof String || value instanceof Integer) {
				localInstructionIntern(new One<Object>(value), stringValue, index,line);
			} else if (isEnum(value)) {
				localInstructionIntern(new One<Object>(createString(value)), stringValue, index,line);
			} else {
				String s = createString(value);
				if (!"?".equals(s)) {
					localInstructionIntern(new One<Object>(s), stringValue, index,line);

				}
			}
		}
	}

	public static void localInstruction(Object value, Object oldValue, String stringValue, int index, int line) {
		if (isInstrumentationEnabled()) {

			// Only the new value's type is checked here, so a String or Integer new value stores
			// oldValue unconverted, whatever its type.
			if (value instanceof String || value instanceof Integer) {
				localInstructionIntern(new One<Object>(value), new One<Object>(oldValue), stringValue, index,line);
			} else if ( isEnum(value)||isEnum(oldValue)) {
				localInstructionIntern(new One<Object>(createString(value)), new One<Object>(createString(oldValue)),
						stringValue,index,line);
			} else {

				String newValue = createString(value);
				String formerValue = createString(oldValue);
				// One unreadable side drops the whole record, so no assignment with only a partial
				// value pair is stored.
				if (!"?".equals(newValue) && !"?".equals(formerValue)) {
					localInstructionIntern(new One<Object>(newValue), new One<Object>(formerValue), stringValue, index,line);
				}
			}
		}

	}

	public static void fieldInstruction(Object value, Object oldValue, String stringValue, int index, int line) {
		// Delegates with a null owner, which ends up as owner hash 0.
		fieldInstruction(value, null,oldValue, stringValue, index, line);
	}

	public static void fieldInstruction(Object value,Object owner, Object oldValue, String stringValue, int index, int line) {
		if (isInstrumentationEnabled()) {

			// Same filtering as the two-value localInstruction, but the result becomes a
			// FieldStatement carrying the owner.
			if (value instanceof String || value instanceof Integer) {
				fieldInstructionIntern(new One<Object>(value), new One<Object>(oldValue), stringValue, index,line,owner);
			} else if ( isEnum(value)||isEnum(oldValue)) {
				fieldInstructionIntern(new One<Object>(createString(value)), new One<Object>(createString(oldValue)),
						stringValue,index,line,owner);
			} else {

				String newValue = createString(value);
				String formerValue = createString(oldValue);
				if (!"?".equals(newValue) && !"?".equals(formerValue)) {
					fieldInstructionIntern(new One<Object>(newValue), new One<Object>(formerValue), stringValue, index,line,owner);
				}
			}
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void localInstructionIntern(Conditional value, String stringValue, int index,int line) {
		if (isInstrumentationEnabled()) {
			// The statement is not stored or returned here; it is given currentMethod, the line
			// and the context at construction and then configured.
			LocalStatement localStatement = new LocalStatement(stringValue, currentMethod,line, context);
			localStatement.setValue(value);
			// A single value counts as an initialisation, so the old value is One.NULL and the
			// init marker is set.
			localStatement.setOldValue(One.NULL);
			localStatement.setInitStatement(true);
			localStatement.setIndex(index);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void localInstructionIntern(Conditional value, Conditional oldValue, String stringValue, int index,int line) {
		if (isInstrumentationEnabled()) {
			// Unlike the single-value form, the init marker stays unset because a real old value
			// is present.
			LocalStatement localStatement = new LocalStatement(stringValue, currentMethod,line, context);
			localStatement.setValue(value);
			localStatement.setOldValue(oldValue);
			localStatement.setIndex(index);
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void fieldInstructionIntern(Conditional value, Conditional oldValue, String stringValue,
			int index, int line, Object owner) {
		if (isInstrumentationEnabled()) {
			FieldStatement fieldStatement = new FieldStatement(stringValue, currentMethod,line, context);
			fieldStatement.setValue(value);
			fieldStatement.setOldValue(oldValue);
			// The owner is identified by identity hash rather than equals, which ties it to the
			// identity hash recorded by newObject for the same object; a null owner gives 0.
			fieldStatement.setOwner(System.identityHashCode(owner));
			fieldStatement.setIndex(index);
		}
	}

	public static void returnInstr(boolean value,int index, int line) {
		// The primitive return overloads box the value and pass it on unchanged.
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(int value,int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(char value,int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(short value, int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(float value, int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(double value, int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(long value, int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(byte value, int index, int line) {
		if (isInstrumentationEnabled()) {
			createReturnInstruction(value,index, line);
		}

	}

	public static void returnInstr(Object value, int index, int line) {
		if (isInstrumentationEnabled()) {
			// Only Strings, Integers and enums are recorded; other objects and null are dropped
			// without trying toString, unlike localInstruction.
			if (value instanceof String || value instanceof Integer) {
				createReturnInstruction(value, index, line);
			} else if (isEnum(value)) {
				createReturnInstruction(createString(value),index, line);
			}
		}

	}

	

	private static void createReturnInstruction(Object value,int index, int line) {
		// Every return statement carries the fixed label "return".
		ReturnStatement returnStatement = new ReturnStatement("return", currentMethod,line, context);
		returnStatement.setValue(new One<Object>(value));
		returnStatement.setIndex(index);
	}

	private static String createString(Object value) {
		// null becomes the text "null", which callers treat as readable, unlike "?".
		if (value == null) {
			return "null";
		}
		// toString() may run instrumented code, so recording is suspended meanwhile
		disableInstrumentation();
		// The finally block restores the counter even if toString throws; the exception still
		// propagates to the caller.
		try {
			String s = value.toString();
			// Any text containing '@', such as the default ClassName@hash form of Object.toString,
			// is treated as unreadable and replaced by "?".
			if (!s.contains("@")) {
				return s;
			}
		} finally {
			enableInstrumentation();
		}
		return "?";

	}

	private static void disableInstrumentation() {
		instrumentationDisabled++;
	}

	private static void enableInstrumentation() {
		instrumentationDisabled--;
	}

	private static boolean isEnum(Object value) {
		if (value != null) {
			Class<?> c = value.getClass();
			// Walks superclasses because an enum constant with its own body is an anonymous
			// subclass whose own class reports isEnum() as false.
			while (c != null) {
				if (c.isEnum()) {
					return true;
				}
				c = c.getSuperclass();

			}
			return false;
		}
		return false;
	}

	/**
	 * Only long and double parameter overloads exist; the value is boxed when passed to
	 * parameterIntern.
	 */
	public static void parameter(long par, String stringValue, int index,int line) {
		parameterIntern(par, stringValue, index, line);

	}

	public static void parameter(double par, String stringValue, int index,int line) {
		parameterIntern(par, stringValue, index, line);

	}

	public static void parameterIntern(Object par, String stringValue, int index,int line) {
		// Recording is limited to methods whose toString text is in Collector.whys; this check
		// runs before the enabled check, so currentMethod must be non-null even while recording is
		// suspended.
		if (Collector.whys.contains(currentMethod.toString())) {
			if (isInstrumentationEnabled()) {
				ParameterStatement parameterStatement = new ParameterStatement(stringValue, currentMethod,line, context);
				parameterStatement.setValue(new One<Object>(par));
				parameterStatement.setIndex(index);
			}
		}
	}

	/**
	 * Two-operand comparison: each operand may be recorded as a parameter, then the branch itself
	 * is counted.
	 */
	public static void  decision(int oriPar0, int par0, String stringValue0, String stringValue, int index, int line) {
		if (isInstrumentationEnabled()) {
			decisionIntern(oriPar0, par0, stringValue0, stringValue, index, line);
		}
	}

	public static void decision(boolean testResult, String par0Name, int index, int line) {
		if (isInstrumentationEnabled()) {
			decisionIntern(testResult, par0Name, index, line);
		}

	}

	public static void decision(int testResult, String par0Name, int index, int line) {
		if (isInstrumentationEnabled()) {
			decisionIntern(testResult, par0Name, index, line);
		}

	}

	public static void decision(long testResult, String par0Name, int index, int line) {
		if (isInstrumentationEnabled()) {
			decisionIntern(testResult, par0Name, index, line);
		}

	}

	public static void decision(double testResult, String par0Name, int index, int line) {
		if (isInstrumentationEnabled()) {
			decisionIntern(testResult, par0Name, index, line);
		}

	}

	private static void decisionIntern(Object par0, Object par1, String stringValue0, String stringValue1, int index,
			int line) {
		if (Collector.whys.contains(currentMethod.toString())) {
			ParameterStatement parameterStatement = new ParameterStatement(stringValue0, currentMethod,line, context);
			parameterStatement.setValue(new One<Object>(par0));
			parameterStatement.setIndex(index);
		}
		// Chain of calls: two operands, then one operand, then decisionIntern(index, line), which
		// counts the branch.
		decisionIntern(par1, stringValue1, index, line);
	}

	private static void decisionIntern(Object par0, String stringValue0, int index, int line) {
		if (Collector.whys.contains(currentMethod.toString())) {
			ParameterStatement parameterStatement = new ParameterStatement(stringValue0, currentMethod,line, context);
			parameterStatement.setValue(new One<Object>(par0));
			parameterStatement.setIndex(index);
		}
		decisionIntern(index, line);
	}

	/**
	 * The first operand is recorded only if it is a String, Integer or enum; the second goes
	 * through decision(Object, String, int, int), which checks the enabled state again and counts
	 * the branch.
	 */
	public static void decision(Object par0, Object par1, String stringValue0, String stringValue, int index, int line) {
		if (isInstrumentationEnabled()) {
			if (Collector.whys.contains(currentMethod.toString())) {
				if (par0 instanceof String || par0 instanceof Integer) {
					ParameterStatement parameterStatement = new ParameterStatement(stringValue0, currentMethod,line,
							context);
					parameterStatement.setValue(new One<Object>(par0));
					parameterStatement.setIndex(index);
				} else if (isEnum(par0)) {
					ParameterStatement parameterStatement = new ParameterStatement(stringValue0, currentMethod,line,
							context);
					parameterStatement.setValue(new One<Object>(createString(par0)));
					parameterStatement.setIndex(index);
				}
			}
			decision(par1, stringValue, index, line);
		}
	}

	public static void decision(Object par, String stringValue, int index, int line) {
		if (isInstrumentationEnabled()) {
			if (Collector.whys.contains(currentMethod.toString())) {
				if (par instanceof String || par instanceof Integer) {
					ParameterStatement parameterStatement = new ParameterStatement(stringValue, currentMethod,line,
							context);
					parameterStatement.setValue(new One<Object>(par));
					parameterStatement.setIndex(index);
				} else if (isEnum(par)) {
					ParameterStatement parameterStatement = new ParameterStatement(stringValue, currentMethod,line,
							context);
					parameterStatement.setValue(new One<Object>(createString(par)));
					parameterStatement.setIndex(index);
				}
			}
			// The branch is counted whether or not the operand was recorded, since only the
			// parameter statement depends on its type.
			decisionIntern(index, line);
		}
	}

	public static void decision(int index, int line) {
		if (isInstrumentationEnabled()) {
			decisionIntern(index, line);
		}

	}

	/**
	 * Branch execution counts keyed by method text followed directly by the index, e.g. method
	 * "Foo.bar()" at index 12 gives "Foo.bar()12".
	 */
	public static Map<String, Integer> decisionMap = new HashMap<String, Integer>();
	private static void decisionIntern(int index, int line) {
		Integer value = decisionMap.get(currentMethod.toString()+index);
		if(value==null){
			value =0;
		}
		value++;
		// Counting happens for every method, while the IFStatement2 below is only created for
		// methods in Collector.whys.
		decisionMap.put(currentMethod.toString()+index, value);
		if (Collector.whys.contains(currentMethod.toString())) {
			new IFStatement2("if", currentMethod,line, context,context).setIndex(index);
		}
	}

	public static void exception(Throwable e, int index, int line) {
		if (isInstrumentationEnabled()) {
			// The exception must be non-null; its class, simple name and possibly null message are
			// stored as they are.
			new ExceptionStatement(e.getClass(), e.getClass().getSimpleName(), e.getMessage(), currentMethod, line,
					context).setIndex(index);
		}
	}

	public static void newObject(Object object, int index, int line) {
		if (isInstrumentationEnabled()) {
			// The identity hash links this creation to field statements whose owner hash is the
			// same object's.
			int identityHashCode = System.identityHashCode(object);
			new NewStatement(identityHashCode, currentMethod,line, context).setIndex(index);
		}
	}
	
	/**
	 * Records a FrameStatement for the given index in the current method while recording is
	 * enabled.
	 */
	public static void frame(int index){
		if (isInstrumentationEnabled()) {
			new FrameStatement(index, currentMethod, index, context);
		}
	}
	
	public static void frame2(int index){
		if(isInstrumentationEnabled()){
			// Marks control-flow-graph nodes reached at run time; methods without a graph in
			// Instrumenter.cfgMap are ignored.
			AControlFLowGraph cfg = Instrumenter.cfgMap.get(currentMethod.toString());
			if(cfg==null){
				return;
			}
			// Only the first visit to a node prints and marks it, so later visits of the same
			// index stay silent.
			if(!cfg.instrumentedNodes.contains(index)){
				System.out.println(currentMethod+"  @ "+index);
				cfg.setInstrumented(index);
			}
		}
	}
}
