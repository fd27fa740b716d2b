/*
 * Collects the Promela declarations that every process of one collaboration's model shares, and
 * hands out unique identifiers for them and for the processes' own names. Constants, channels and
 * variables are created on first request and kept as macro, channel and variable declarations;
 * declare copies all of them into the system, so it must run after every request that can add one.
 * The constructor fixes event numbering: it gathers the operations of all classes and starts the
 * local event counter after the network events. Per-class StateMachineSymbolTables are created on
 * demand and share this table's identifier pool.
 */
package translation.uml2promela;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import control.Properties;

import promela.PChannel;
import promela.PConstant;
import promela.PDataType;
import promela.PExpression;
import promela.PKeywords;
import promela.PMacro;
import promela.PMessageType;
import promela.PSystem;
import promela.PVariable;

import uml.UAttribute;
import uml.UBehavioural;
import uml.UClass;
import uml.UCollaboration;
import uml.UModel;
import uml.UObject;
import uml.UOperation;
import uml.statemachine.UEvent;

import util.Objects;

/**
 * Records the symbols of a collaboration that all processes of its Promela model share: the event
 * constants, the object ids, the event queues of the objects, the mutex and the observer channel.
 *
 * Event numbers: 0 is empty; the network events (the model's signals, numbered as in the model,
 * then the operations of all classes) follow; the events local to a state machine (completions,
 * timers) come last. Object ids are the 1-based positions in the collaboration; an object's event
 * queue is the element of the event queues array at its id.
 */
@NonNullByDefault
public class ModelSymbolTable {

	/** Names fixed by the process tables, kept free of global declarations. */
	static final String[] LOCAL_NAMES = { "eventQueue", "self", "stimulus", "sender", "params", "completed",
			"timedOut", "deferred", "deferredQueue", "internal", "ackIn", "ackOut", "end" };

	/** Names Spin itself uses besides its keywords. */
	private static final String[] RESERVED = { "_", "_pid", "_nr_pr", "_last", "np_", "STDIN", "local", "show",
			"c_code", "c_expr", "c_decl", "c_state", "c_track", "select", "for", "in", "now", "accept", "progress" };

	private UCollaboration collaboration;

	/** Identifiers of global declarations. */
	private Set<String> identifiers = new HashSet<>();

	/** Identifiers of local declarations of any process. */
	private Set<String> localIdentifiers = new HashSet<>();

	/** Counter used to generate unique identifiers. */
	private int identifiersCounter = 0;

	/** Constants by what they stand for: objects, signals, operations, events and their kinds. */
	private Map<Object, PConstant> constants = new HashMap<>();

	private List<PMacro> macros = new ArrayList<>();
	/**
	 * Keyed by an attribute for static variables or by the string mutex; the linked map keeps
	 * declarations in creation order.
	 */
	private Map<Object, PVariable> variables = new LinkedHashMap<>();
	private List<PChannel> channels = new ArrayList<>();
	/**
	 * In creation order; each table is built with this one as its model table.
	 */
	private Map<UClass, StateMachineSymbolTable> stateMachineSymbolTables = new LinkedHashMap<>();

	/** Objects in the order their processes are run (process number 1 on). */
	private List<UObject> runs = new ArrayList<>();

	/** Operations of all classes, numbered after the signals. */
	private List<UOperation> operations = new ArrayList<>();

	/** Counter of the events local to state machines. */
	private int eventsCounter;

	/**
	 * Built by their getters on first request and cached here; declare emits only those already
	 * requested.
	 */
	private @Nullable PChannel eventQueuesChannel = null;
	private @Nullable PChannel observerChannel = null;
	private @Nullable PVariable mutexVariable = null;
	private @Nullable PMessageType messageType = null;

	public ModelSymbolTable(UCollaboration collaboration) {
		this.collaboration = collaboration;
		// Global identifiers start with Spin's keywords and reserved names, so no generated global
		// name collides with them.
		this.identifiers.addAll(PKeywords.getKeywords());
		this.identifiers.addAll(List.of(RESERVED));
		// Process names are reserved in a separate pool, so global names avoid them while
		// different processes may reuse the same local names.
		this.localIdentifiers.addAll(List.of(LOCAL_NAMES));
		for (UClass uClass : getModel().getClasses()) {
			// Operations follow the model's class order; their positions give their event numbers
			// after the signals.
			this.operations.addAll(uClass.getOperations());
		}
		// Local events are numbered from here on: with 3 signals and 2 operations the counter
		// starts at 5, and the first local event gets 6.
		this.eventsCounter = getNetworkEventsNumber();
	}

	public UCollaboration getCollaboration() {
		return this.collaboration;
	}

	public UModel getModel() {
		return this.collaboration.getModel();
	}

	public Properties getProperties() {
		return this.collaboration.getProperties();
	}

	/**
	 * The table of a class's state machine, created on the first call.
	 */
	public StateMachineSymbolTable getStateMachineSymbolTable(UClass uClass) {
		StateMachineSymbolTable table = this.stateMachineSymbolTables.get(uClass);
		if (table == null) {
			// Only classes with a state machine may be asked for a table; requireNonNull enforces
			// this.
			table = new StateMachineSymbolTable(Objects.requireNonNull(uClass.getStateMachine()), this);
			this.stateMachineSymbolTables.put(uClass, table);
		}
		return table;
	}

	/*
	 * Events
	 */

	/**
	 * Number of the network events (signals and operations), which are numbered from 1.
	 */
	public int getNetworkEventsNumber() {
		// Example: 3 signals and 2 operations give 5, so network events take numbers 1 to 5.
		return getModel().getSignals().size() + this.operations.size();
	}

	public int getMaxParameters() {
		return getModel().getMaxParameters();
	}

	/**
	 * The constant of the event a behavioural is invoked by: the signal's number for a reception.
	 */
	public PConstant getConstant(UBehavioural behavioural) {
		// Example: with 3 signals, the operation at index 1 gets 3 + 1 + 1 = 5 and a macro named
		// after owner and operation. A reception takes its signal's model number and is keyed by
		// the signal, so all receptions of one signal share one constant.
		return behavioural.cases(operation -> getConstant(operation, operation.getOwner().getName() + "_" + operation.getName(),
				getModel().getSignals().size() + this.operations.indexOf(operation) + 1),
				reception -> getConstant(reception.getSignal(), reception.getSignal().getName(),
						getModel().getNumber(reception.getSignal())));
	}

	/**
	 * The constant of an event; the events local to state machines are numbered on the first call.
	 */
	public PConstant getConstant(UEvent event) {
		UBehavioural behavioural = event.getBehavioural();
		// Events invoked by a behavioural reuse its constant; only the other events reach the
		// counter below.
		if (behavioural != null) {
			return getConstant(behavioural);
		}
		PConstant constant = this.constants.get(event);
		// The counter advances only for an event not yet numbered, so each local event keeps its
		// first number.
		return constant != null ? constant : getConstant(event, event.getName(), ++this.eventsCounter);
	}

	/**
	 * The events local to state machines numbered so far (for reading runs back).
	 */
	public List<UEvent> getLocalEvents() {
		List<UEvent> events = new ArrayList<>();
		// Keys also include objects, operations, signals and strings; only UEvent keys are
		// collected, and their order follows the HashMap, not their numbers.
		for (Object key : this.constants.keySet()) {
			if (key instanceof UEvent) {
				events.add((UEvent) key);
			}
		}
		return events;
	}

	public PConstant getEmptyConstant() {
		// String keys keep these three fixed constants apart from model elements; 0 also serves as
		// the empty object id and the free mutex value.
		return getConstant("empty", "none", 0);
	}

	/**
	 * Notification kind of an event sent.
	 */
	public PConstant getSendingConstant() {
		return getConstant("sending", "sending", 1);
	}

	/**
	 * Notification kind of an event received.
	 */
	public PConstant getReceivingConstant() {
		return getConstant("receiving", "receiving", 2);
	}

	/*
	 * Objects
	 */

	/**
	 * The id of an object: its 1-based position in the collaboration.
	 */
	public PConstant getConstant(UObject object) {
		// Ids start at 1, leaving 0 for the empty constant; the third object of the collaboration
		// gets id 3.
		return getConstant(object, object.getName(), this.collaboration.getObjects().indexOf(object) + 1);
	}

	/**
	 * The object with an id, null for the empty id.
	 */
	public @Nullable UObject getObject(int id) {
		List<UObject> objects = this.collaboration.getObjects();
		// Ids outside 1 to the number of objects, including 0, give null.
		return id >= 1 && id <= objects.size() ? objects.get(id - 1) : null;
	}

	/**
	 * Records that the process of an object is run next.
	 */
	void addRun(UObject object) {
		this.runs.add(object);
	}

	/**
	 * The number Spin gives the process of an object (init is 0), -1 if it runs none.
	 */
	public int getProcessNumber(UObject object) {
		int index = this.runs.indexOf(object);
		// Example: the first object passed to addRun gets process 1, since init is process 0.
		return index < 0 ? -1 : index + 1;
	}

	/**
	 * The array of event queues, indexed by object id (element 0 is unused).
	 */
	public PChannel getEventQueuesChannel() {
		PChannel channel = this.eventQueuesChannel;
		if (channel == null) {
			// One slot more than there are objects, so ids 1 to n index directly and slot 0 is
			// unused. Every queue has the external queue capacity and carries the event message
			// type.
			channel = PChannel.array(uniqueIdentifier("queues", null),
					PConstant.numeric(this.collaboration.getObjects().size() + 1))
					.initialise(PConstant.numeric(getProperties().getExternalQueueCapacity()), getMessageType());
			this.channels.add(channel);
			this.eventQueuesChannel = channel;
		}
		return channel;
	}

	/**
	 * The event queue of an object.
	 */
	public PExpression getEventQueue(PExpression object) {
		// Indexes the queue array by an expression for an object id, such as a constant from
		// getConstant(UObject).
		return PExpression.bracket(PExpression.channel(getEventQueuesChannel()), object);
	}

	/**
	 * Fields of an event message: stimulus, the sender if observed, the parameters and the
	 * acknowledgement channel if there are operations.
	 */
	PMessageType getMessageType() {
		PMessageType type = this.messageType;
		if (type == null) {
			// Field order: stimulus, the sender when observed, one field per parameter up to
			// getMaxParameters, then the acknowledgement channel when any class has operations.
			// Example: observed, 2 parameters and operations present give int, int, int, int,
			// chan.
			type = PMessageType.create().addPartDataType(PDataType.intType());
			if (isObserved()) {
				type.addPartDataType(PDataType.intType());
			}
			for (int i = 0; i < getMaxParameters(); i++) {
				type.addPartDataType(PDataType.intType());
			}
			if (hasOperations()) {
				type.addPartChannel();
			}
			this.messageType = type;
		}
		return type;
	}

	/**
	 * Some class has operations, so every event message carries an acknowledgement channel.
	 */
	public boolean hasOperations() {
		return !this.operations.isEmpty();
	}

	/*
	 * Mutex and observer
	 */

	/**
	 * The mutex: the id of the object holding it, or empty.
	 */
	public PVariable getMutexVariable() {
		PVariable variable = this.mutexVariable;
		if (variable == null) {
			variable = PVariable.simple(uniqueIdentifier("mutex", null), PDataType.intType())
					.initialise(PExpression.constant(getEmptyConstant()));
			this.variables.put("mutex", variable);
			this.mutexVariable = variable;
		}
		return variable;
	}

	/**
	 * Whether the exchange is observed: the collaboration has interactions to hold it against.
	 */
	public boolean isObserved() {
		return !this.collaboration.getInteractions().isEmpty();
	}

	/**
	 * The channel of notifications (kind, sender, receiver, stimulus, parameters) to the observer.
	 */
	public PChannel getObserverChannel() {
		PChannel channel = this.observerChannel;
		if (channel == null) {
			PMessageType type = PMessageType.create();
			// Four int fields (kind, sender, receiver, stimulus), then one per parameter: with 2
			// parameters, 6 ints.
			for (int i = 0; i < 4 + getMaxParameters(); i++) {
				type.addPartDataType(PDataType.intType());
			}
			channel = PChannel.simple(uniqueIdentifier("observer", null))
					.initialise(PConstant.numeric(getProperties().getExternalQueueCapacity()), type);
			this.channels.add(channel);
			this.observerChannel = channel;
		}
		return channel;
	}

	/*
	 * Global declarations
	 */

	/**
	 * The global variable of a static attribute, initialised with its initial value.
	 */
	PVariable getStaticVariable(UAttribute attribute, StateMachineSymbolTable table) {
		PVariable variable = this.variables.get(attribute);
		if (variable == null) {
			// The name combines owner and attribute, made unique. The state machine table builds
			// the variable, and this table keeps it so every process shares one global.
			variable = table.createVariable(attribute, uniqueIdentifier(attribute.getOwner().getName() + "_" + attribute.getName(), null));
			this.variables.put(attribute, variable);
		}
		return variable;
	}

	/**
	 * Adds the global declarations made so far to a system.
	 */
	void declare(PSystem system) {
		// Macros first, then channels, then variables, each group in creation order.
		this.macros.forEach(system::addMacroDef);
		this.channels.forEach(system::addChanDecl);
		this.variables.values().forEach(system::addVarDecl);
	}

	/**
	 * A constant declared by a macro, created on the first call for the key.
	 */
	private PConstant getConstant(Object key, String name, int value) {
		PConstant constant = this.constants.get(key);
		if (constant == null) {
			// The macro takes the given name made unique and the given value; later calls with the
			// same key return the cached constant, whatever name or value they pass.
			PMacro macro = PMacro.constant(uniqueIdentifier(name, null), PConstant.numeric(value));
			this.macros.add(macro);
			constant = PConstant.macro(macro);
			this.constants.put(key, constant);
		}
		return constant;
	}

	/**
	 * A constant local to a state machine, declared by a macro.
	 */
	PConstant createConstant(String name, int value) {
		// Unlike getConstant, nothing is cached: each call adds a new macro with a fresh unique
		// name.
		PMacro macro = PMacro.constant(uniqueIdentifier(name, null), PConstant.numeric(value));
		this.macros.add(macro);
		return PConstant.macro(macro);
	}

	/**
	 * Return a unique name for this identifier: global if no local names are given, else local to a
	 * process with these names. Global names differ from all names, local ones from the global
	 * names and the process's names (macros are replaced in every process).
	 */
	String uniqueIdentifier(@Nullable String identifier, @Nullable Set<String> locals) {
		if (identifier == null) {
			// A null identifier is treated as the word null before cleaning.
			identifier = "null";
		}
		char[] characters = identifier.toCharArray();
		for (int i = 0; i < characters.length; i++) {
			// Every character that is not a letter or digit becomes an underscore, so Owner.op-1
			// gives Owner_op_1.
			if (!Character.isLetterOrDigit(characters[i])) {
				characters[i] = '_';
			}
		}
		// Names are cut to at most 50 characters.
		identifier = new String(characters).substring(0, Math.min(50, characters.length));
		// Names must start with a letter: an empty name, or one like 2x or _a, gets the prefix n,
		// so 2x becomes n2x.
		if (identifier.equals("") || !Character.isLetter(identifier.charAt(0))) {
			identifier = "n" + identifier;
		}
		// On a clash, suffixes _S0, _S1 and on are tried from a counter shared by all calls, so a
		// taken x may become x_S7 if seven suffixes were handed out before.
		if (isTaken(identifier, locals)) {
			String candidate;
			do {
				candidate = identifier + "_S" + this.identifiersCounter++;
			} while (isTaken(candidate, locals));
			identifier = candidate;
		}
		// A local name goes both into its process's set and into the pool of all local names, so
		// later global names avoid it.
		if (locals != null) {
			locals.add(identifier);
			this.localIdentifiers.add(identifier);
		} else {
			this.identifiers.add(identifier);
		}
		return identifier;
	}

	private boolean isTaken(String identifier, @Nullable Set<String> locals) {
		// A global candidate must avoid global names and every process's local names; a local one
		// only the globals and its own process's names.
		return this.identifiers.contains(identifier)
				|| (locals == null ? this.localIdentifiers.contains(identifier) : locals.contains(identifier));
	}
}
