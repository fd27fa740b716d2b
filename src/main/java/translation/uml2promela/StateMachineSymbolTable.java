/*
 * Holds the Promela symbols of the process for one state machine: its parameters, local variables
 * and channels, and vertex and transition constants. Almost every symbol is created on first
 * request and cached, so repeated lookups during translation return the same declaration. Names
 * are made unique within the process through the identifiers set, while the process name and
 * shared symbols (event constants, mutex, observer channel, static variables) go through
 * ModelSymbolTable. Variables and channels sit in insertion-ordered maps, so getVariables and
 * getChannels list them in the order translation first asked for them. RunTranslator later uses
 * the same table to find each vertex, attribute and process of an object.
 */
package translation.uml2promela;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import control.Properties;

import promela.PChannel;
import promela.PConstant;
import promela.PDataType;
import promela.PExpression;
import promela.PMessageType;
import promela.PProcess;
import promela.PStatement;
import promela.PVariable;

import uml.UAttribute;
import uml.UClass;
import uml.UExpression;
import uml.smile.SConstant;
import uml.smile.SVariable;
import uml.statemachine.UEvent;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.semantics.UCompletionTree;
import uml.statemachine.semantics.URegionTree;
import uml.statemachine.semantics.UTimerTree;

import util.Objects;
import util.Pair;

/**
 * Records the symbols of the process that a state machine is translated to: its parameters (event
 * queue, own id, initial attribute values), its local variables and channels, and its constants.
 * The symbols shared by all processes are delegated to the model symbol table.
 */
@NonNullByDefault
public class StateMachineSymbolTable {

	private ModelSymbolTable modelSymbolTable;
	private UStateMachine stateMachine;
	private PProcess process;

	/** Identifiers local to the process. */
	private Set<String> identifiers = new HashSet<>();

	/** Local variables by what they stand for: attributes, Smile variables and fixed names. */
	private Map<Object, PVariable> variables = new LinkedHashMap<>();

	/** Local channels by name. */
	private Map<String, PChannel> channels = new LinkedHashMap<>();

	/** Parameters holding the initial values of attribute elements. */
	private Map<Pair<UAttribute, Integer>, PVariable> initialisationVariables = new LinkedHashMap<>();

	/** Vertex and transition constants. */
	private Map<SConstant, PConstant> constants = new HashMap<>();

	/**
	 * Created in the constructor, so these two claim their identifiers before any other local
	 * name.
	 */
	private PChannel eventQueueChannel;
	private PVariable thisVariable;
	/**
	 * These stay null until first requested, then hold the cached result.
	 */
	private @Nullable PChannel acknowledgeInChannel = null;
	private @Nullable PStatement endStatement = null;
	private @Nullable UCompletionTree completionTree = null;
	private @Nullable UTimerTree timerTree = null;
	private @Nullable Map<URegion, String> regionNames = null;

	StateMachineSymbolTable(UStateMachine stateMachine, ModelSymbolTable modelSymbolTable) {
		this.stateMachine = stateMachine;
		this.modelSymbolTable = modelSymbolTable;
		// Named after the class and made unique through the model table.
		this.process = PProcess.proctype(modelSymbolTable.uniqueIdentifier(getC1ass().getName(), null));
		this.eventQueueChannel = PChannel.simple(uniqueIdentifier("eventQueue"));
		this.thisVariable = PVariable.simple(uniqueIdentifier("self"), PDataType.intType());
	}

	public ModelSymbolTable getModelSymbolTable() {
		return this.modelSymbolTable;
	}

	public UStateMachine getStateMachine() {
		return this.stateMachine;
	}

	public UClass getC1ass() {
		return this.stateMachine.getC1ass();
	}

	public Properties getProperties() {
		return this.modelSymbolTable.getProperties();
	}

	public PProcess getProcess() {
		return this.process;
	}

	/*
	 * Parameters
	 */

	/**
	 * The own event queue, a parameter of the process.
	 */
	public PChannel getEventQueueChannel() {
		return this.eventQueueChannel;
	}

	/**
	 * The own object id, a parameter of the process.
	 */
	public PVariable getThisVariable() {
		return this.thisVariable;
	}

	public PExpression getThisExpression() {
		return PExpression.variable(this.thisVariable);
	}

	/**
	 * The attributes of the class, in the order of the parameters that initialise them.
	 */
	public List<UAttribute> getOrderedAttributes() {
		// getVariableParameters and UMLTranslator's init both walk this same list with the same
		// filter, which keeps run arguments and parameters aligned.
		return getC1ass().getAttributes();
	}

	/**
	 * The parameters after the event queue and the own id: the initial values of the elements of
	 * the attributes that are neither final nor static, in attribute order.
	 */
	public List<PVariable> getVariableParameters() {
		List<PVariable> parameters = new ArrayList<>();
		for (UAttribute attribute : getOrderedAttributes()) {
			// Final and static attributes get no parameter: createVariable initialises them in
			// their declaration, and static ones live in the model table.
			if (!attribute.isFinal() && !attribute.isStatic()) {
				for (int i = 0; i < getElementsNumber(attribute); i++) {
					parameters.add(getInitialisationVariable(attribute, i));
				}
			}
		}
		return parameters;
	}

	/**
	 * The parameter holding the initial value of element i of an attribute (0 for a simple one).
	 */
	public PVariable getInitialisationVariable(UAttribute attribute, int i) {
		Pair<UAttribute, Integer> key = new Pair<>(attribute, i);
		PVariable variable = this.initialisationVariables.get(key);
		if (variable == null) {
			// Attribute x gets "init_x"; element 2 of array a gets "init_a_2", and both are then
			// made unique.
			String name = "init_" + attribute.getName() + (attribute.getType().isSimple() ? "" : "_" + i);
			variable = PVariable.simple(uniqueIdentifier(name), getDataType(attribute));
			this.initialisationVariables.put(key, variable);
		}
		return variable;
	}

	/**
	 * Number of elements of an attribute: 1 for a simple one.
	 */
	static int getElementsNumber(UAttribute attribute) {
		// An array's element count is its declared size.
		return attribute.getType().isSimple() ? 1 : attribute.getSize();
	}

	/*
	 * Local declarations
	 */

	/**
	 * The local channels registered so far.
	 */
	public Collection<PChannel> getChannels() {
		return this.channels.values();
	}

	/**
	 * The local variables registered so far.
	 */
	public Collection<PVariable> getVariables() {
		return this.variables.values();
	}

	/**
	 * The variable of an attribute: global for a static one, initialised in its declaration for a
	 * final one.
	 */
	public PVariable getVariable(UAttribute attribute) {
		// Static attributes never enter this table's variables map.
		if (attribute.isStatic()) {
			return this.modelSymbolTable.getStaticVariable(attribute, this);
		}
		PVariable variable = this.variables.get(attribute);
		if (variable == null) {
			variable = createVariable(attribute, uniqueIdentifier(attribute.getName()));
			this.variables.put(attribute, variable);
		}
		return variable;
	}

	/**
	 * A variable for an attribute; a final or static one is initialised with its first initial value.
	 */
	PVariable createVariable(UAttribute attribute, String name) {
		PVariable variable = attribute.getType().isSimple() ? PVariable.simple(name, getDataType(attribute))
				: PVariable.array(name, getDataType(attribute), PConstant.numeric(attribute.getSize()));
		UExpression initial = attribute.getInitialValue(0);
		// Other attributes are given no initialiser here; their start values arrive through the
		// initialisation parameters.
		if ((attribute.isFinal() || attribute.isStatic()) && initial != null) {
			variable.initialise(UMLTranslator.translateExpression(initial, attribute.getInitialValuesContext(), this));
		}
		return variable;
	}

	/**
	 * Booleans are bool, everything else (integers, clocks, object ids) int.
	 */
	private PDataType getDataType(UAttribute attribute) {
		return attribute.getClassifier().equals(getModelSymbolTable().getModel().getBoolean()) ? PDataType.boolType()
				: PDataType.intType();
	}

	/**
	 * The variable of a Smile variable: a flag is a bool, a state or transition variable an int.
	 */
	public PVariable getVariable(SVariable sVariable) {
		PVariable variable = this.variables.get(sVariable);
		if (variable == null) {
			variable = PVariable.simple(uniqueIdentifier(sVariable.getName()),
					sVariable.isFlag() ? PDataType.boolType() : PDataType.intType());
			// A state or transition variable starts at the empty constant, meaning no vertex, and
			// a flag starts at false.
			variable.initialise(sVariable.isFlag() ? PExpression.falseConst() : PExpression.constant(getEmptyConstant()));
			this.variables.put(sVariable, variable);
		}
		return variable;
	}

	/**
	 * The state variable of the region containing a state.
	 */
	public PVariable getVertexVariable(UState state) {
		Map<URegion, String> names = this.regionNames;
		if (names == null) {
			// Region names are computed once, on first use.
			names = URegionTree.create(this.stateMachine).getRegionNames();
			this.regionNames = names;
		}
		// requireNonNull throws if the state's container region has no name in the region tree.
		return getVariable(SVariable.state(Objects.requireNonNull(names.get(state.getContainer()))));
	}

	/**
	 * The current event.
	 */
	public PVariable getStimulusVariable() {
		return getVariable("stimulus", () -> PVariable.simple(uniqueIdentifier("stimulus"), PDataType.intType())
				.initialise(PExpression.constant(getEmptyConstant())));
	}

	/**
	 * The sender of the current event.
	 */
	public PVariable getSenderVariable() {
		return getVariable("sender", () -> PVariable.simple(uniqueIdentifier("sender"), PDataType.intType())
				.initialise(PExpression.constant(getEmptyConstant())));
	}

	/**
	 * The parameters of the current event.
	 */
	public PVariable getParametersVariable() {
		// The array is sized to the model-wide maximum number of parameters, so any event's
		// arguments fit; parameter n is read at index n.
		return getVariable("params", () -> PVariable.array(uniqueIdentifier("params"), PDataType.intType(),
				PConstant.numeric(getMaxParameters())));
	}

	public int getMaxParameters() {
		return this.modelSymbolTable.getMaxParameters();
	}

	/*
	 * Completions and timers
	 */

	public UCompletionTree getCompletionTree() {
		UCompletionTree tree = this.completionTree;
		if (tree == null) {
			tree = UCompletionTree.create(this.stateMachine);
			this.completionTree = tree;
		}
		return tree;
	}

	private UTimerTree getTimerTree() {
		UTimerTree tree = this.timerTree;
		if (tree == null) {
			tree = UTimerTree.create(this.stateMachine);
			this.timerTree = tree;
		}
		return tree;
	}

	/**
	 * Flags of the completion states, indexed by completion number.
	 */
	public PVariable getCompletedVariable() {
		return getVariable("completed", () -> PVariable.array(uniqueIdentifier("completed"), PDataType.boolType(),
				PConstant.numeric(Math.max(1, getCompletionTree().getMaxCompletionsNumber()))));
	}

	public PConstant getCompletionConstant(UState state) {
		return PConstant.numeric(getCompletionTree().getCompletionNumber(state));
	}

	/**
	 * Flags of the running timers, indexed by timer number.
	 */
	public PVariable getTimedOutVariable() {
		return getVariable("timedOut", () -> PVariable.array(uniqueIdentifier("timedOut"), PDataType.boolType(),
				PConstant.numeric(Math.max(1, getTimerTree().getMaxTimersNumber()))));
	}

	public PConstant getTimerConstant(UEvent timer) {
		return PConstant.numeric(getTimerTree().getTimerNumber(timer));
	}

	/*
	 * Constants
	 */

	/**
	 * The constant of a Smile constant; vertices and transitions are numbered from 1 per machine.
	 */
	public PConstant getConstant(SConstant constant) {
		// Vertex and transition constants are numbered by the order of first request: the first
		// one gets 1, the next 2. This order can differ between translations, which is why
		// RunTranslator reads them back by macro name.
		switch (constant.getKind()) {
		case EMPTY:
			return getEmptyConstant();
		case EVENT:
			return getConstant(constant.getEvent());
		default:
			PConstant result = this.constants.get(constant);
			if (result == null) {
				// The macro name joins the class name and the constant's name with "_".
				result = this.modelSymbolTable.createConstant(getC1ass().getName() + "_" + constant.getName(),
						this.constants.size() + 1);
				this.constants.put(constant, result);
			}
			return result;
		}
	}

	public PConstant getConstant(UEvent event) {
		return this.modelSymbolTable.getConstant(event);
	}

	public PConstant getEmptyConstant() {
		return this.modelSymbolTable.getEmptyConstant();
	}

	public int getNetworkEventsNumber() {
		return this.modelSymbolTable.getNetworkEventsNumber();
	}

	/*
	 * Observation
	 */

	public boolean isObserved() {
		return this.modelSymbolTable.isObserved();
	}

	public PConstant getReceivingConstant() {
		return this.modelSymbolTable.getReceivingConstant();
	}

	/*
	 * Queues
	 */

	/**
	 * The queue of completion events.
	 */
	public PChannel getInternalQueueChannel() {
		// Each internal message is a single int.
		return getChannel("internal", () -> PMessageType.create().addPartDataType(PDataType.intType()),
				getProperties().getInternalQueueCapacity());
	}

	/**
	 * Whether some state of the machine defers events.
	 */
	public boolean hasDeferrableEvents() {
		return hasDeferrableEvents(this.stateMachine.getRegions());
	}

	private static boolean hasDeferrableEvents(List<URegion> regions) {
		for (URegion region : regions) {
			// Nested regions are searched recursively, and the search stops at the first state
			// with deferrable events.
			for (var vertex : region.getVertices()) {
				if (vertex instanceof UState
						&& (!((UState) vertex).getDeferrableEvents().isEmpty() || hasDeferrableEvents(((UState) vertex).getRegions()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The queue of deferred events, with the fields of the event queue.
	 */
	public PChannel getDeferredQueueChannel() {
		return getChannel("deferredQueue", this.modelSymbolTable::getMessageType,
				getProperties().getDeferredQueueCapacity());
	}

	/**
	 * Number of deferred events fetched again since an event was last chosen.
	 */
	public PVariable getDeferredCounterVariable() {
		return getVariable("deferred", () -> PVariable.simple(uniqueIdentifier("deferred"), PDataType.intType())
				.initialise(PExpression.numeric(0)));
	}

	public boolean hasOperations() {
		return this.modelSymbolTable.hasOperations();
	}

	/**
	 * The own channel that acknowledgements of operation calls arrive on; declared only if event
	 * messages carry it.
	 */
	public PChannel getAcknowledgeInChannel() {
		PChannel channel = this.acknowledgeInChannel;
		if (channel == null) {
			// The channel is always created and cached, holding one bool message. It is only put
			// in channels, and so only declared, when the model has operations; invoke only sends
			// or awaits it in that case.
			channel = PChannel.simple(uniqueIdentifier("ackIn"))
					.initialise(PConstant.numeric(1), PMessageType.create().addPartDataType(PDataType.boolType()));
			this.acknowledgeInChannel = channel;
			if (hasOperations()) {
				this.channels.put("ackIn", channel);
			}
		}
		return channel;
	}

	/**
	 * The channel of the current event's caller, which the acknowledgement is sent on.
	 */
	public PChannel getAcknowledgeOutChannel() {
		PChannel channel = this.channels.get("ackOut");
		if (channel == null) {
			// Unlike the other channels, ackOut has no capacity or message type.
			channel = PChannel.simple(uniqueIdentifier("ackOut"));
			this.channels.put("ackOut", channel);
		}
		return channel;
	}

	public PConstant getAckOutSendArgConstant() {
		// The acknowledgement carries true; invoke receives it into "_" and ignores it.
		return PConstant.trueConst();
	}

	/*
	 * Mutex
	 */

	/**
	 * Wait for the mutex to be free and take it.
	 */
	public PStatement enterMutex() {
		PExpression mutex = PExpression.variable(this.modelSymbolTable.getMutexVariable());
		// atomic makes the test that the mutex is free and the take happen as one step. The mutex
		// holds the owner's id, or the empty constant when free.
		return PStatement.atomic(PStatement.sequence(
				PStatement.expression(PExpression.eq(mutex, PExpression.constant(getEmptyConstant()))),
				PStatement.assignment(mutex, getThisExpression())));
	}

	public PStatement exitMutex() {
		return PStatement.assignment(PExpression.variable(this.modelSymbolTable.getMutexVariable()),
				PExpression.constant(getEmptyConstant()));
	}

	/**
	 * Give the mutex up and take it again, so that others can run in between.
	 */
	public PStatement yieldMutex() {
		// Between the exit and the enter, any process blocked in enterMutex can take the mutex.
		return PStatement.sequence(exitMutex(), enterMutex());
	}

	/**
	 * Wait for room in a queue without holding the mutex:
	 * do :: nfull(q) -&gt; break :: full(q) -&gt; exit; nfull(q); enter od.
	 */
	public PStatement checkFull(PExpression queue) {
		PStatement loop = PStatement.repetition();
		loop.addBranch(PExpression.nfull(queue), PStatement.breakStm());
		// The full branch gives the mutex up so the queue's reader can run, waits for room, then
		// takes the mutex back. The loop then tests again, since the queue may have filled in
		// between.
		loop.addBranch(PExpression.full(queue), PStatement.sequence(exitMutex(),
				PStatement.sequence(PStatement.expression(PExpression.nfull(queue)), enterMutex())));
		return loop;
	}

	/**
	 * The last statement of the process, labelled as a valid end; it gives the mutex up in mutex mode.
	 */
	public PStatement getEndStatement() {
		PStatement end = this.endStatement;
		if (end == null) {
			// The "end" label marks a valid end state for Spin. In mutex mode the process lets the
			// mutex go there, so others are not blocked forever. The statement is cached so only
			// one is ever made.
			end = PStatement.label("end", getProperties().isMutex() ? exitMutex() : PStatement.skip());
			this.endStatement = end;
		}
		return end;
	}

	/*
	 * Helpers
	 */

	private PVariable getVariable(String key, Supplier<PVariable> creator) {
		// Lazily creates and caches a variable under a fixed string key.
		PVariable variable = this.variables.get(key);
		if (variable == null) {
			variable = creator.get();
			this.variables.put(key, variable);
		}
		return variable;
	}

	private PChannel getChannel(String key, Supplier<PMessageType> type, int capacity) {
		PChannel channel = this.channels.get(key);
		if (channel == null) {
			// Capacity and message type are fixed when the channel is first made; later calls with
			// other values get the cached channel.
			channel = PChannel.simple(uniqueIdentifier(key)).initialise(PConstant.numeric(capacity), type.get());
			this.channels.put(key, channel);
		}
		return channel;
	}

	private String uniqueIdentifier(String name) {
		// Passing this process's identifiers set scopes uniqueness to the process.
		return this.modelSymbolTable.uniqueIdentifier(name, this.identifiers);
	}
}
