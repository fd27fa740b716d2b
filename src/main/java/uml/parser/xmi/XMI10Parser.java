/*
 * Builds a metamodel Model from a DOM document in XMI 1.0 form by scanning it for the nodes of
 * each UML element kind and turning each node into a metamodel object. parse resets the inherited
 * lookup state and the caches, takes the first Model_Management.Model node as the root, then runs
 * a fixed sequence of add steps. These go from classifiers and associations through features,
 * state machines, collaborations and instances, and end with constraints and tagged values. Each
 * step pairs every new object with its node through addElementNode, and later steps resolve owners
 * and xmi.idref references to those objects, skipping any node whose owner or reference is missing
 * or of the wrong kind. States, events and actions are collected once per document into list
 * caches that several steps share.
 */
package uml.parser.xmi;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uml.UModelException;
import uml.parser.xmi.metamodel.Action;
import uml.parser.xmi.metamodel.Association;
import uml.parser.xmi.metamodel.AssociationEnd;
import uml.parser.xmi.metamodel.AssociationEndRole;
import uml.parser.xmi.metamodel.AssociationRole;
import uml.parser.xmi.metamodel.Attribute;
import uml.parser.xmi.metamodel.Behavioural;
import uml.parser.xmi.metamodel.Classifier;
import uml.parser.xmi.metamodel.ClassifierRole;
import uml.parser.xmi.metamodel.Collaboration;
import uml.parser.xmi.metamodel.Constraint;
import uml.parser.xmi.metamodel.DataType;
import uml.parser.xmi.metamodel.Element;
import uml.parser.xmi.metamodel.Event;
import uml.parser.xmi.metamodel.EventKind;
import uml.parser.xmi.metamodel.Interaction;
import uml.parser.xmi.metamodel.Link;
import uml.parser.xmi.metamodel.LinkEnd;
import uml.parser.xmi.metamodel.Model;
import uml.parser.xmi.metamodel.Operation;
import uml.parser.xmi.metamodel.Parameter;
import uml.parser.xmi.metamodel.ParameterDirectionKind;
import uml.parser.xmi.metamodel.Reception;
import uml.parser.xmi.metamodel.Signal;
import uml.parser.xmi.metamodel.State;
import uml.parser.xmi.metamodel.StateKind;
import uml.parser.xmi.metamodel.StateMachine;
import uml.parser.xmi.metamodel.Stimulus;
import uml.parser.xmi.metamodel.TaggedValue;
import uml.parser.xmi.metamodel.Transition;

import util.Message;

/**
 * uml.parser.xmi.XMI10Parser XMI Version 1.0 parser.
 * 
 */
public class XMI10Parser extends XMIParser 
{
	/**
	 * Attribute names for element identity and references in XMI 1.0; reset hands both to the
	 * superclass with each new document.
	 */
	private static final String XMIID = "xmi.id";
	private static final String XMIIDREF = "xmi.idref";

	/**
	 * Root of the current document, set by parse from the first Model node found; getModel returns
	 * it unchanged while it is non-null.
	 */
	private Model xmiModel = null; //assume single model document root
	/**
	 * Filled on the first call to getStates and reused by addStates; null means the cache is not
	 * yet built for the current document.
	 */
	private List<State> xmiStates = null; //fast access for all states
	/**
	 * Filled on the first call to getEvents and shared by the deferrable event lookup for states
	 * and the trigger lookup for transitions.
	 */
	private List<Event> xmiEvents = null; //fast access for all events
	/**
	 * Filled on the first call to getActions and shared by state entry and exit, transition
	 * effects and message actions.
	 */
	private List<Action> xmiActions = null; //fast access for all actions
	
	/**
	 * Starts with no document and empty caches; no model exists until parse is called with a
	 * document.
	 */
	public XMI10Parser() 
	{
		reset(null);
	}

	/**
	 * Clears every per-document cache along with the inherited state, so a second parse on another
	 * document rebuilds the model, states, events and actions instead of reusing those of the
	 * first.
	 */
	private void reset(Document document) 
	{
		super.reset(document,XMIID,XMIIDREF);
		xmiModel = null;
		xmiStates  = null;
		xmiEvents = null;
		xmiActions = null;
	}
	
	/**
	 * Runs the add steps in an order where each step's owners and referenced types were created by
	 * an earlier step: classes and data types come before attributes and parameters typed by them,
	 * states before transitions, and collaborations and classifier roles before messages.
	 * Reordering can make those lookups miss, and the affected nodes are then skipped without any
	 * error. Throws UModelException when the document holds no Model node.
	 */
	public Model parse(Document document) throws UModelException 
	{
		// Must come first because getModel returns a cached model when one is set; without the
		// reset a repeat call would return the previous document's model.
		reset(document);
		
		xmiModel = getModel(); //assume single model document root 
		if (xmiModel == null) {
			throw new UModelException("No model in XMI 1.0 document found");
		}
		Message.info("Parsing model `"+xmiModel.getName()+"' from XMI 1.0 document");
		
		if (xmiModel != null) {
			// Model-level elements are kept only when their node lies inside the root model's
			// node; most later steps attach to resolved owners instead of filtering by
			// containment.
			addClasses(xmiModel);
			addDataTypes(xmiModel);
			addSignals(xmiModel);
			addAssociations(xmiModel);
			// Association ends need the associations from the step above and the classes, data
			// types and signals that serve as their types.
			addAssociationEnds();
			addAttributes();
			addOperations();
			addReceptions();
			addParameters();
			// State machines must exist before addStates, which attaches each state to the machine
			// its node names, and states must exist before addTransitions resolves sources and
			// targets.
			addStateMachines();
			addStates();
			addTransitions();
			addCollaborations(xmiModel);
			addClassifierRoles();
			addAssociationRoles();
			addAssociationEndRoles();
			addInteractions();
			addMessages();
			// Objects precede links and link ends, and links precede stimuli, since a stimulus is
			// skipped when it has no link.
			addObjects(xmiModel);
			addLinks(xmiModel);
			addLinkEnds();
			addStimuli();
			// Constraints and tagged values come last so that their owning element, whatever its
			// kind, has already been created.
			addConstraints();
			addTaggedValues();
		}
		else {
			throw new UModelException("No model found in XMI 1.0");
		}
		
		return xmiModel;
	}
	
	/**
	 * Reads the xmi.value attribute of the named child, the form used here for enumerated values
	 * such as isNavigable, changeability or kind. Returns an empty string when the child is
	 * absent, so callers treat a missing tag like an empty one.
	 */
	private String getElementString(Node node, String name) 
	{
		Node internal = getChild(node,name);
		
		if (internal!= null) {
			return internal.getAttributes().getNamedItem("xmi.value").getNodeValue();
		}
		
		return "";
	}
	
	/**
	 * Takes the name from the element's text content rather than an xmi.value attribute; a node
	 * with no name child gets an empty string.
	 */
	private String getName(Node node) 
	{
		Node internal = getChild(node,"Foundation.Core.ModelElement.name");
		if (internal!= null) {
			return internal.getTextContent();
		}
		return "";
	}
	
	/**
	 * Registers every Model node found but returns only the first, so with several models only the
	 * first one is filled by parse. Returns null when none exists, which parse turns into an
	 * exception.
	 */
	private Model getModel() {
		if (xmiModel != null) {
			return xmiModel;
		}

		List<Model> models = new ArrayList<Model>();
		List<Node> modelNodes = getXMINodes("Model_Management.Model");
		for(Node modelNode : modelNodes) {
			Model model = new Model(getName(modelNode));
			models.add(model);
			addElementNode(model,modelNode);
		}
		
		//TODO
		//warn about multiple models in a document?
		
		if (models.isEmpty()) {
			return null;
		}
		
		return models.get(0);
	}
	
	/**
	 * Creates one class per Foundation.Core.Class node nested within the model's node, in the
	 * order getXMINodes yields them; returns an empty list if the model has no registered node.
	 */
	private List<uml.parser.xmi.metamodel.Class> addClasses(Model model) 
	{
		List<uml.parser.xmi.metamodel.Class> classes = new ArrayList<uml.parser.xmi.metamodel.Class>();
		// The model's own node, used only to drop class nodes that lie outside it.
		Node modelNode = getNode(model); 
		if (modelNode == null)
			return classes;
		List<Node> classNodes = getXMINodes("Foundation.Core.Class");
		for(Node classNode : classNodes) {
			//only classes on this model
			if (!isContained(classNode,modelNode)) continue;
			
			uml.parser.xmi.metamodel.Class clazz = model.createClass(getName(classNode)); 
			classes.add(clazz);
			addElementNode(clazz,classNode);
			
			Message.debug().info(clazz.toString());	
		}
		return classes;
	}
	
	/**
	 * Same containment filter as addClasses, applied to data type nodes; the resulting data types
	 * later serve as attribute, parameter and association end types.
	 */
	private List<DataType> addDataTypes(Model model) 
	{
		List<DataType> datatypes = new ArrayList<DataType>();
		
		Node modelNode = getNode(model);
		if (modelNode == null) 
			return datatypes;
		List<Node> dataTypeNodes = getXMINodes("Foundation.Core.DataType");
		
		for(Node dataTypeNode : dataTypeNodes) {
			//only DataTypes on this model
			if (!isContained(dataTypeNode,modelNode)) continue;
			
			DataType datatype = model.createDataType(getName(dataTypeNode)); 
			datatypes.add(datatype);
			addElementNode(datatype,dataTypeNode);
			
			Message.debug().info(datatype.toString());	
		}
		return datatypes;
	}
	
	/**
	 * Signals created here are the only valid targets of a reception's signal reference in
	 * addReceptions.
	 */
	private List<Signal> addSignals(Model model) 
	{
		List<Signal> signals = new ArrayList<Signal>();
		Node modelNode = getNode(model); 
		if (modelNode == null) 
			return signals;
		List<Node> signalNodes = getXMINodes("Behavioral_Elements.Common_Behavior.Signal");
		
		for(Node signalNode : signalNodes) {
			//only Signals on this model
			if (!isContained(signalNode,modelNode)) continue;
			
			Signal signal  = model.createSignal(getName(signalNode)); 
			signals.add(signal);
			addElementNode(signal,signalNode);
			
			Message.debug().info(signal.toString());	
		}
		return signals;
	}
	
	/**
	 * Associations are created empty; their ends are attached afterwards by addAssociationEnds
	 * through each end's owner reference.
	 */
	private List<Association> addAssociations(Model model) 
	{
		List<Association> associations = new ArrayList<Association>();
		
		Node modelNode = getNode(model);
		if (modelNode == null) 
			return associations;
		List<Node> associationNodes = getXMINodes("Foundation.Core.Association");
		
		for(Node associationNode : associationNodes) {
			//only Associations on this model
			if (!isContained(associationNode,modelNode)) continue;
			
			Association association = model.createAssociation(getName(associationNode)); 
			associations.add(association);
			addElementNode(association,associationNode);
			
			Message.debug().info(association.toString());	
		}
		return associations;
	}
	
	/**
	 * Each end needs an owning Association and a Classifier type, or the node is skipped. The end
	 * keeps its default upper multiplicity unless a MultiplicityRange.upper value is found, and
	 * stays navigable unless isNavigable reads exactly false.
	 */
	private List<AssociationEnd> addAssociationEnds() 
	{
		List<AssociationEnd> associationEnds = new ArrayList<AssociationEnd>();
		List<Node> associationEndNodes = getXMINodes("Foundation.Core.AssociationEnd");
		for(Node associationEndNode : associationEndNodes) {
			//own association 
			Element associationOwner = getElementXMIOwner(associationEndNode, 
					"Foundation.Core.AssociationEnd.association");
			if (associationOwner == null || !(associationOwner instanceof Association)) 
				continue;
			Association association = (Association)associationOwner;
			//own classifier
			Element classifierOwner = getElementXMIRef(associationEndNode, 
					"Foundation.Core.AssociationEnd.type");
			if (classifierOwner == null || !(classifierOwner instanceof Classifier)) continue;
			Classifier classifier = (Classifier)classifierOwner;
			AssociationEnd associationEnd  = association.createAssociationEnd(getName(associationEndNode),classifier); 
			associationEnds.add(associationEnd);
			addElementNode(associationEnd,associationEndNode);

			//upper multiplicity
			Node infoNode = getChild(associationEndNode,
					"Foundation.Core.AssociationEnd.multiplicity");
			if (infoNode != null) {
				infoNode = getDescendant(infoNode,
							"Foundation.Data_Types.MultiplicityRange.upper");
				if (infoNode != null) {
					// The end's current upper multiplicity is passed as the fallback, so a value
					// getElementInt cannot use leaves the default in place.
					associationEnd.setUpperMultiplicity(getElementInt(infoNode,
							associationEnd.getUpperMultiplicity()));
				}
			}
			//navigability
			String value = getElementString(associationEndNode, 
					"Foundation.Core.AssociationEnd.isNavigable");
			// Only the exact lowercase string false turns navigability off; True, an empty value
			// or a missing tag leave the default.
			if ("false".equals(value)) {
				associationEnd.setNavigable(false);
			}
			
			Message.debug().info(associationEnd.toString());	
		}
		
		return associationEnds;
	}
	
	/**
	 * An attribute is created only when both its owner and its type resolve to classifiers; a data
	 * type counts as a type, so an attribute typed by a DataType node needs that node to have been
	 * added in addDataTypes.
	 */
	private List<Attribute> addAttributes() 
	{
		List<Attribute> attributes = new ArrayList<Attribute>();
		List<Node> attributeNodes = getXMINodes("Foundation.Core.Attribute");
		for(Node attributeNode : attributeNodes) {
			//own class
			Element classOwner = getElementXMIOwner(attributeNode, 
					"Foundation.Core.Feature.owner");
			if (classOwner == null || !(classOwner instanceof Classifier)) continue;
			Classifier clazz = (Classifier)classOwner;
			//own type
			Element typeOwner = getElementXMIRef(attributeNode, 
					"Foundation.Core.StructuralFeature.type");
			if (typeOwner == null || !(typeOwner instanceof Classifier)) continue;
			Classifier type = (Classifier)typeOwner;

			Attribute attribute = clazz.createAttribute(getName(attributeNode),type); 
			attributes.add(attribute);
			addElementNode(attribute,attributeNode);
			
			//upper multiplicity
			Node infoNode = getChild(attributeNode,
					"Foundation.Core.StructuralFeature.multiplicity");
			if (infoNode != null) {
				infoNode = getDescendant(infoNode,
							"Foundation.Data_Types.MultiplicityRange.upper");
				if (infoNode != null) {
					attribute.setUpperMultiplicity(getElementInt(infoNode,
							attribute.getUpperMultiplicity()));
				}
			}			
			//final
			String value = getElementString(attributeNode, 
					"Foundation.Core.StructuralFeature.changeability");
			// Frozen changeability maps to final and classifier owner scope to static; any other
			// value, including an absent tag, leaves the defaults.
			if ("frozen".equals(value)) {
				attribute.setFinal(true);
			}
			//static
			value = getElementString(attributeNode, 
					"Foundation.Core.Feature.ownerScope");
			if ("classifier".equals(value)) {
				attribute.setStatic(true);
			}
			//initial value
			infoNode = getChild(attributeNode, 
					"Foundation.Core.Attribute.initialValue");
			if (infoNode != null) {
				infoNode = getDescendant(infoNode,
				"Foundation.Data_Types.Expression.body");
				if (infoNode != null) {
					// The raw text of the expression body is stored as given, without trimming.
					attribute.addInitialValue(infoNode.getTextContent());
				}
			}
			
			Message.debug().info(attribute.toString());	
		}
		return attributes;
	}
	
	/**
	 * Operations get no parameters here; addParameters attaches them later through the Behavioural
	 * owner named on each parameter node.
	 */
	private List<Operation> addOperations() 
	{
		List<Operation> operations = new ArrayList<Operation>();
		List<Node> operationNodes = getXMINodes("Foundation.Core.Operation");
		for(Node operationNode : operationNodes) {
			//own class
			Element classOwner = getElementXMIOwner(operationNode, 
					"Foundation.Core.Feature.owner");
			if (classOwner == null || !(classOwner instanceof Classifier)) continue;
			Classifier clazz = (Classifier)classOwner;
			
			Operation operation = clazz.createOperation(getName(operationNode)); 
			operations.add(operation);
			addElementNode(operation,operationNode);
			
			Message.debug().info(operation.toString());	
		}
		
		return operations;
	}
	
	/**
	 * A reception needs a Classifier owner and a Signal from addSignals; a reception naming
	 * anything else is skipped.
	 */
	private List<Reception> addReceptions() 
	{
		List<Reception> receptions = new ArrayList<Reception>();
		List<Node> receptionNodes = getXMINodes("Behavioral_Elements.Common_Behavior.Reception");
		for(Node receptionNode : receptionNodes) {
			//own class
			Element classOwner = getElementXMIOwner(receptionNode, 
					"Foundation.Core.Feature.owner");
			if (classOwner == null || !(classOwner instanceof Classifier)) continue;
			Classifier clazz = (Classifier)classOwner;
			//own signal
			Element signalOwner = getElementXMIRef(receptionNode, 
					"Behavioral_Elements.Common_Behavior.Reception.signal");
			if (signalOwner == null || !(signalOwner instanceof Signal)) continue;
			Signal signal = (Signal)signalOwner;
			
			Reception reception = clazz.createReception(getName(receptionNode),signal); 
			receptions.add(reception);
			addElementNode(reception,receptionNode);
			
			Message.debug().info(reception.toString());	
		}
		return receptions;
	}
	
	/**
	 * Attaches each parameter to the Behavioural element that owns it, typed by a resolved
	 * Classifier; nodes with no such owner or type are dropped.
	 */
	private List<Parameter> addParameters() 
	{
		List<Parameter> parameters = new ArrayList<Parameter>();
		List<Node> parameterNodes = getXMINodes("Foundation.Core.Parameter");
		for(Node parameterNode : parameterNodes) {
			//own behavioural
			Element owner = getElementXMIOwner(parameterNode, 
					"Foundation.Core.Parameter.behavioralFeature");
			if (owner == null || !(owner instanceof Behavioural)) continue;
			Behavioural behavioural = (Behavioural)owner;
			//own type 
			Element typeOwner = getElementXMIRef(parameterNode, 
					"Foundation.Core.Parameter.type");
			if (typeOwner == null || !(typeOwner instanceof Classifier)) continue;
			Classifier type = (Classifier)typeOwner;
			// IN is the default, kept for an empty, missing or unrecognised kind. Example: a kind
			// value of " Return" becomes "return" after lowercasing and trimming and selects
			// RETURN.
			ParameterDirectionKind kind = ParameterDirectionKind.IN;
			String kindValue = getElementString(parameterNode, 
					"Foundation.Core.Parameter.kind");
			if (kindValue != null) {
				kindValue = kindValue.toLowerCase().trim();
				if ("in".equals(kindValue)) kind = ParameterDirectionKind.IN;
				if ("inout".equals(kindValue)) kind = ParameterDirectionKind.INOUT;
				if ("out".equals(kindValue)) kind = ParameterDirectionKind.OUT;
				if ("return".equals(kindValue)) kind = ParameterDirectionKind.RETURN;
			}
			Parameter parameter = behavioural.createParameter(getName(parameterNode),kind,type); 
			parameters.add(parameter);
			addElementNode(parameter,parameterNode);
			
			Message.debug().info(parameter.toString());	
		}
		
		return parameters;
	}
	
	/**
	 * Only machines whose context resolves to a Class are kept; states naming a skipped machine
	 * then find no StateMachine owner in addStates.
	 */
	private List<StateMachine> addStateMachines() 
	{
		List<StateMachine> stateMachines = new ArrayList<StateMachine>();
		List<Node> stateMachineNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.StateMachine");
		for(Node stateMachineNode : stateMachineNodes) {
			//own class
			Element classOwner = getElementXMIOwner(stateMachineNode, 
			"Behavioral_Elements.State_Machines.StateMachine.context");
			if (classOwner == null || !(classOwner instanceof uml.parser.xmi.metamodel.Class)) continue;
			uml.parser.xmi.metamodel.Class clazz = (uml.parser.xmi.metamodel.Class)classOwner;
	
			StateMachine stateMachine = clazz.createStateMachine(getName(stateMachineNode));
			stateMachines.add(stateMachine);
			addElementNode(stateMachine,stateMachineNode);
			
			Message.debug().info(stateMachine.toString());	
		}
		
		return stateMachines;
	}
	
	/**
	 * Builds the event cache on first use: signal events, then call events, then time events, each
	 * registered with its node so nested or referenced events can be found later.
	 */
	private List<Event> getEvents() 
	{
		if (xmiEvents != null) {
			return xmiEvents;
		}
		
		xmiEvents = new ArrayList<Event>();
		
		List<Node> eventNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.SignalEvent");
		for(Node eventNode : eventNodes) {
			Event event = new Event(getName(eventNode),EventKind.SIGNAL);
			xmiEvents.add(event);
			addElementNode(event,eventNode);
		}
		
		eventNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.CallEvent");
		for(Node eventNode : eventNodes) {
			Event event = new Event(getName(eventNode),EventKind.CALL);
			xmiEvents.add(event);
			addElementNode(event,eventNode);
		}
		
		eventNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.TimeEvent");
		for(Node eventNode : eventNodes) {
			Event event = new Event(getName(eventNode),EventKind.TIME);
			xmiEvents.add(event);
			addElementNode(event,eventNode);
			// A time event takes its when expression from the body text; a missing when or body
			// leaves it unset, but the event stays in the cache.
			Node whenNode = getChild(eventNode,
				"Behavioral_Elements.State_Machines.TimeEvent.when");
			if (whenNode == null) continue;
			whenNode = getDescendant(whenNode,
			"Foundation.Data_Types.Expression.body");
			if (whenNode == null) continue;
			event.setWhen(whenNode.getTextContent());
		}
		
		return xmiEvents;
	}
	
	/**
	 * Collects the events attached to a node under the child tag nameEventNode from two sources:
	 * cached events whose node lies within one of those children, then events referenced through
	 * xmi.idref. Nested matches come first, in cache order, so signal events precede call and time
	 * events. Returns an empty list when no such child exists.
	 */
	private List<Event> getElementEvents(Node eventElementNode, String nameEventNode) 
	{
		List<Event> finalEvents = new ArrayList<Event>();
		
		List<Node> eventElementChildNodes = getChildren(eventElementNode,nameEventNode);
		if (eventElementChildNodes == null || eventElementChildNodes.isEmpty()) {
			return finalEvents;
		}
		
		//node of all Events
		List<Event> events = getEvents();
		//if traversal node is contained in event...aggregate with its Event on return list
		for (Event event : events) {
			// The check runs for every pair of event and child, so an event nested within two
			// matching children is added once per child.
			for (Node eventElementChildNode : eventElementChildNodes) {
				//check traversal node is inside Event node on xmi
				if ((getNode(event) != null && isContained(getNode(event), eventElementChildNode))) {
					finalEvents.add(event);
				}
			}
		}
		
		//direct reference as "xmi.idref", then add to result
		List<Element> eventElements = getElementXMIRefs(eventElementNode, nameEventNode);
		for (Element eventElement : eventElements) {
			if (eventElement != null && eventElement instanceof Event) {
				finalEvents.add((Event)eventElement);
			}
		}
		
		return finalEvents;
	}
	
	/**
	 * Takes the first match, so when a transition has several triggers an event written inline
	 * beats one referenced by xmi.idref.
	 */
	private Event getElementEvent(Node node, String nameEventNode) 
	{
		List<Event> events = getElementEvents(node,nameEventNode);
		if (events == null || events.isEmpty()) {
			return null;
		}
		return events.get(0);
	}
	
	/**
	 * Builds the action cache from plain, call, send and uninterpreted action nodes, in that
	 * order. Nodes with no Expression.body descendant get no Action and are not registered, so
	 * getAction cannot match them by nesting.
	 */
	private List<Action> getActions() 
	{
		if (xmiActions != null) {
			return xmiActions;
		}
		
		xmiActions = new ArrayList<Action>();
		
		List<Node> actionNodes = new ArrayList<Node>();
		actionNodes.addAll(
				getXMINodes("Behavioral_Elements.Common_Behavior.Action"));
		actionNodes.addAll(
				getXMINodes("Behavioral_Elements.Common_Behavior.CallAction"));
		actionNodes.addAll(
				getXMINodes("Behavioral_Elements.Common_Behavior.SendAction"));
		actionNodes.addAll(
				getXMINodes("Behavioral_Elements.Common_Behavior.UninterpretedAction"));
		for(Node actionNode : actionNodes) {

			Node bodyNode =  getDescendant(actionNode,
					"Foundation.Data_Types.Expression.body");
			if (bodyNode == null) continue;
			String script = bodyNode.getTextContent();
			// A null text content becomes an empty script; addMessages later replaces an empty
			// script with the message name.
			if (script == null) script = "";
			Action action = new Action(script);
			xmiActions.add(action);
			addElementNode(action,actionNode);
		}
		return xmiActions;
	}
	
	/**
	 * Returns null unless node has a child named nameActionNode. The first cached action whose
	 * node lies within that child is returned. Failing that, the action referenced by xmi.idref
	 * is returned.
	 */
	private Action getAction(Node node, String nameActionNode) 
	{
		//if not must check inner action node,return null..no reference to action
		Node actionNode = getChild(node,nameActionNode);
		if (actionNode == null) {
			return null;
		}
		
		//node of all Actions
		List<Action> actions = getActions();
		//if traversal node is contained in action...return it
		for (Action localAction : actions) {
			//check traversal node is inside Action node on xmi
			if ((getNode(localAction) != null && isContained(getNode(localAction), actionNode))) {
				return localAction;
			}
		}
		
		//direct reference as "xmi.idref",return it
		Element actionElement = getElementXMIRef(node, nameActionNode);
		if (actionElement != null && actionElement instanceof Action) {
			return (Action)actionElement;
		}
		
		return null;
	}
	
	/**
	 * Built once per document, in document order. State and SimpleState give simple states,
	 * FinalState gives final ones and CompositeState composite ones. Pseudostate gives a kind read
	 * from its kind tag.
	 */
	private List<State> getStates() 
	{
		if (xmiStates != null) {
			return xmiStates;
		}
		
		xmiStates = new ArrayList<State>();
		
		List<Node> stateNodes = new ArrayList<Node>();
		stateNodes.addAll(
				getXMINodes("Behavioral_Elements.State_Machines.State"));
		stateNodes.addAll(
				getXMINodes("Behavioral_Elements.State_Machines.SimpleState"));
		for(Node stateNode : stateNodes) {
			State state = new State(getName(stateNode),StateKind.SIMPLE);
			xmiStates.add(state);
			addElementNode(state,stateNode);
		}
		stateNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.FinalState");
		for(Node stateNode : stateNodes) {
			State state = new State(getName(stateNode),StateKind.FINAL);
			xmiStates.add(state);
			addElementNode(state,stateNode);
		}
		stateNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.CompositeState");
		for(Node stateNode : stateNodes) {
			State state = new State(getName(stateNode),StateKind.COMPOSITE);
			String concurrent = getElementString(stateNode, 
				"Behavioral_Elements.State_Machines.CompositeState.isConcurent");
			// getElementString yields an empty string for a missing tag, which triggers the second
			// lookup. Example: with only isConcurrent present and xmi.value TRUE, the first lookup
			// gives an empty string, the second gives TRUE, lowercasing and trimming give true,
			// and the state becomes concurrent.
			if (concurrent == null || concurrent.isEmpty()) {
				//alternative spelling of the attribute
				concurrent = getElementString(stateNode, 
						"Behavioral_Elements.State_Machines.CompositeState.isConcurrent");
			}
			if( concurrent != null && "true".equals(concurrent.toLowerCase().trim())) {
				state.setConcurrent(true);
			}
			xmiStates.add(state);
			addElementNode(state,stateNode);
		}
		stateNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.Pseudostate");
		for(Node stateNode : stateNodes) {
			// An empty, missing or unrecognised kind keeps SIMPLE; branch is accepted as a synonym
			// for choice, and final yields a FINAL state just like a FinalState node.
			StateKind stateKind = StateKind.SIMPLE;
			//own type
			String kindValue = getElementString(stateNode, 
					"Behavioral_Elements.State_Machines.Pseudostate.kind");
			if (kindValue != null) {
				kindValue = kindValue.toLowerCase().trim();
				if ("choice".equals(kindValue)||"branch".equals(kindValue)) stateKind = StateKind.CHOICE;
				else if ("deephistory".equals(kindValue)) stateKind = StateKind.DEEPHISTORY;
				else if ("fork".equals(kindValue)) stateKind = StateKind.FORK;
				else if ("initial".equals(kindValue)) stateKind = StateKind.INITIAL;				
				else if ("join".equals(kindValue)) stateKind = StateKind.JOIN;
				else if ("junction".equals(kindValue)) stateKind = StateKind.JUNCTION;
				else if ("shallowhistory".equals(kindValue)) stateKind = StateKind.SHALLOWHISTORY;
				else if ("synch".equals(kindValue)) stateKind = StateKind.SYNCH;
				else if ("final".equals(kindValue)) stateKind = StateKind.FINAL;
			}
			State state = new State(getName(stateNode),stateKind); //TODO pseudoStates aside?
			xmiStates.add(state);
			addElementNode(state,stateNode);
		}
		//document order, so that sub-states are listed as written
		xmiStates.sort((s1, s2) -> 
			(getNode(s1).compareDocumentPosition(getNode(s2)) & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1);
		//afterwards set all deferrable Events for all States
		for(State s : xmiStates) {
			List<Event> deferrableEvents = getElementEvents(getNode(s), 
			"Behavioral_Elements.State_Machines.State.deferrableEvent");
			for(Event event : deferrableEvents) {
				if(event != null)
					s.addDeferrableEvent(event);				
			}
		}
		//afterwards set all entry for all States
		for(State s : xmiStates) {
			Action entryAction = getAction(getNode(s), 
			"Behavioral_Elements.State_Machines.State.entry");
			if (entryAction != null) {
				s.setEntry(entryAction);				
			}
		}
		//afterwards set all exit for all States
		for(State s : xmiStates) {
			Action exitAction =  getAction(getNode(s), 
			"Behavioral_Elements.State_Machines.State.exit");
			if (exitAction != null) {
				s.setExit(exitAction);				
			}
		}
		
		return xmiStates;
	}
	
	/**
	 * A state whose node names a StateMachine is attached to it and skips both the container
	 * lookup and the debug log. Otherwise it is attached to its container State if one resolves,
	 * which gives nested states their parent; a state with neither keeps no owner.
	 */
	private List<State> addStates() 
	{
		List<State> states = getStates();
		
		//afterwards set stateMachine and container for all States
		for(State state : states) {
			Node stateNode = getNode(state);
			if (stateNode == null) continue;
			//own state machine 
			Element owner = null;
			//via stateMachine
			owner = getElementXMIOwner(stateNode, 
					"Behavioral_Elements.State_Machines.State.stateMachine");
			if (owner != null && owner instanceof StateMachine) {
				state.setStateMachine((StateMachine)owner);
				continue;
			}
				
			//own container state
			owner = getElementXMIOwner(stateNode, 
					"Behavioral_Elements.State_Machines.StateVertex.container");
			if (owner != null && owner instanceof State) {
				state.setContainer((State)owner);
			}
			
			Message.debug().info(state.toString());			
		}
		
		return states;
	}

	/**
	 * A transition requires a StateMachine owner plus a source and target that resolve to states
	 * from getStates; pseudostates count, so an initial pseudostate can be a source. Trigger,
	 * guard and effect are optional.
	 */
	private List<Transition> addTransitions() 
	{
		List<Transition> transitions = new ArrayList<Transition>();
		
		List<Node> transitionNodes = 
			getXMINodes("Behavioral_Elements.State_Machines.Transition");
		for(Node transitionNode : transitionNodes) {
			StateMachine stateMachineOwner = null;
			//via stateMachine
			Element stateMachineElementOwner = getElementXMIOwner(transitionNode, 
					"Behavioral_Elements.State_Machines.Transition.stateMachine");
			if (stateMachineElementOwner != null && stateMachineElementOwner instanceof StateMachine) {
				stateMachineOwner = (StateMachine)stateMachineElementOwner;
			}
			if (stateMachineOwner == null) continue;
			
			//own source state 
			Element sourceOwner = getElementXMIRef(transitionNode, 
					"Behavioral_Elements.State_Machines.Transition.source");
			if (sourceOwner == null || !(sourceOwner instanceof State)) continue;
			State source = (State)sourceOwner;
			
			//own target state 
			Element targetOwner = getElementXMIRef(transitionNode, 
					"Behavioral_Elements.State_Machines.Transition.target");
			if (targetOwner == null || !(targetOwner instanceof State)) continue;
			State target = (State)targetOwner;
			
			Transition transition = stateMachineOwner.createTransition(
					getName(transitionNode),source,target); 
			transitions.add(transition);
			addElementNode(transition,transitionNode);
			
			//own Trigger Event
			Event event = getElementEvent(transitionNode,"Behavioral_Elements.State_Machines.Transition.trigger");
			if (event != null) {
				transition.setTrigger(event);
			}

			//own guard
			Node guardNode = getChild(transitionNode, 
			"Behavioral_Elements.State_Machines.Transition.guard");
			if (guardNode != null) {
				guardNode = getDescendant(guardNode,
				"Foundation.Data_Types.Expression.body");
				if (guardNode != null) {
					// The guard is stored as raw expression text.
					transition.setGuard(guardNode.getTextContent());
				}
			}
			
			//own effect
			Action action = getAction(transitionNode, 
			"Behavioral_Elements.State_Machines.Transition.effect");
			if (action != null) {
				transition.setEffect(action);
			}
			
			Message.debug().info(transition.toString());			
		}
		
		return transitions;
	}
	
	/**
	 * Collaborations use the same containment filter on the model node as the other model-level
	 * steps.
	 */
	private List<Collaboration> addCollaborations(Model model) 
	{
		List<Collaboration> collaborations = new ArrayList<Collaboration>();
		//via owner model
		Node modelNode = getNode(model); 
		if (modelNode == null)
			return collaborations;
		
		List<Node> collaborationNodes =
			getXMINodes("Behavioral_Elements.Collaborations.Collaboration");
		for(Node collaborationNode : collaborationNodes) {
			//only Collaboration on this model
			if (!isContained(collaborationNode, modelNode)) {
				continue;
			}
			
			Collaboration collaboration  = model.createCollaboration(getName(collaborationNode)); 
			collaborations.add(collaboration);
			addElementNode(collaboration,collaborationNode);
			
			Message.debug().info(collaboration.toString());	
		}
		return collaborations;
	}
	
	private List<ClassifierRole> addClassifierRoles() 
	{
		List<ClassifierRole> classifierRoles = new ArrayList<ClassifierRole>();
		List<Node> classifierRoleNodes = 
			getXMINodes("Behavioral_Elements.Collaborations.ClassifierRole");
		for(Node classifierRoleNode : classifierRoleNodes) {
			//own collaboration
			Element collaborationOwner = getElementXMIOwner(classifierRoleNode, null);
			if (collaborationOwner == null || !(collaborationOwner instanceof Collaboration)) continue;
			Collaboration collaboration = (Collaboration)collaborationOwner;
			
			//own base as Classifier 
			Element baseOwner = getElementXMIRef(classifierRoleNode, 
			"Behavioral_Elements.Collaborations.ClassifierRole.base");
			// The base must resolve to a Classifier, so classes, data types and signals all
			// qualify.
			if (baseOwner == null || !(baseOwner instanceof Classifier)) continue;
			Classifier base = (Classifier)baseOwner;

			ClassifierRole classifierRole = collaboration.createClassifierRole(getName(classifierRoleNode),base); 
			classifierRoles.add(classifierRole);
			addElementNode(classifierRole,classifierRoleNode);
			
			Message.debug().info(classifierRole.toString());	
		}
		
		return classifierRoles;
	}
	

	private List<AssociationRole> addAssociationRoles() 
	{
		List<AssociationRole> associationRoles = new ArrayList<AssociationRole>();
		List<Node> associationRoleNodes = 
			getXMINodes("Behavioral_Elements.Collaborations.AssociationRole");
		for(Node associationRoleNode : associationRoleNodes) {
			//own collaboration
			Element collaborationOwner = getElementXMIOwner(associationRoleNode, null);
			if (collaborationOwner == null || !(collaborationOwner instanceof Collaboration)) continue;
			Collaboration collaboration = (Collaboration)collaborationOwner;
			
			//own base as Association 
			Element baseOwner = getElementXMIRef(associationRoleNode, 
			"Behavioral_Elements.Collaborations.AssociationRole.base");
			// A missing base passes through as null and the role is created without one; only a
			// base of another kind drops the role.
			if (baseOwner != null && !(baseOwner instanceof Association)) continue;
			Association base = (Association)baseOwner;

			AssociationRole associationRole = collaboration.createAssociationRole(
					getName(associationRoleNode),base); 
			associationRoles.add(associationRole);
			addElementNode(associationRole,associationRoleNode);
			
			Message.debug().info(associationRole.toString());	
		}
		
		return associationRoles;
	}
	
	/**
	 * End roles use the AssociationEnd tags for their owner and type, and must resolve to an
	 * AssociationRole and a ClassifierRole from the two preceding steps.
	 */
	private List<AssociationEndRole> addAssociationEndRoles() 
	{
		List<AssociationEndRole> associationEndRoles = new ArrayList<AssociationEndRole>();
		List<Node> associationEndRoleNodes = 
			getXMINodes("Behavioral_Elements.Collaborations.AssociationEndRole");
		for(Node associationEndRoleNode : associationEndRoleNodes) {
			//own association role
			Element associationRoleOwner = getElementXMIOwner(associationEndRoleNode, 
					"Foundation.Core.AssociationEnd.association");
			if (associationRoleOwner == null || !(associationRoleOwner instanceof AssociationRole)) continue;
			AssociationRole associationRole = (AssociationRole)associationRoleOwner;
			//own classifier role
			Element classifierRoleOwner = getElementXMIRef(associationEndRoleNode, 
					"Foundation.Core.AssociationEnd.type");
			if (classifierRoleOwner == null || !(classifierRoleOwner instanceof ClassifierRole)) continue;
			ClassifierRole classifierRole = (ClassifierRole)classifierRoleOwner;
			//own association base 
			Element associationEndOwner = getElementXMIRef(associationEndRoleNode, 
					"Behavioral_Elements.Collaborations.AssociationEndRole.base");
			// As with association roles, a missing base is allowed and passed on as null, while a
			// base that is not an AssociationEnd skips the node.
			if (associationEndOwner != null && !(associationEndOwner instanceof AssociationEnd)) continue;
			AssociationEnd associationEnd = (AssociationEnd)associationEndOwner;

			AssociationEndRole associationEndRole = associationRole.createAssociationEndRole(
					getName(associationEndRoleNode),classifierRole,associationEnd); 
			associationEndRoles.add(associationEndRole);
			addElementNode(associationEndRole,associationEndRoleNode);
			
			Message.debug().info(associationEndRole.toString());	
		}
		
		return associationEndRoles;
	}
	
	/**
	 * Interactions attach to the Collaboration named as their context; messages are added to them
	 * later by addMessages.
	 */
	private List<Interaction> addInteractions() 
	{
		List<Interaction> interactions = new ArrayList<Interaction>();
		List<Node> interactionNodes = 
			getXMINodes("Behavioral_Elements.Collaborations.Interaction");
		for(Node interactionNode : interactionNodes) {
			//own Collaboration
			Element collaborationOwner = getElementXMIOwner(interactionNode, 
			"Behavioral_Elements.Collaborations.Interaction.context");
			if (collaborationOwner == null || !(collaborationOwner instanceof Collaboration)) continue;
			Collaboration collaboration = (Collaboration)collaborationOwner;
			
			Interaction interaction = collaboration.createInteraction(getName(interactionNode)); 
			interactions.add(interaction);
			addElementNode(interaction,interactionNode);
			
			Message.debug().info(interaction.toString());	
		}
		
		return interactions;
	}
	
	/**
	 * Creates messages in a first pass and links predecessors in a second, so a predecessor that
	 * appears later in the document already exists when it is referenced.
	 */
	private List<uml.parser.xmi.metamodel.Message> addMessages() 
	{
		List<uml.parser.xmi.metamodel.Message> messages = new ArrayList<uml.parser.xmi.metamodel.Message>();
		//init internals
		List<Node> messageNodes = 
			getXMINodes("Behavioral_Elements.Collaborations.Message");
		for(Node messageNode : messageNodes) {
			//own interaction
			Element interactionOwner = getElementXMIOwner(messageNode, 
			"Behavioral_Elements.Collaborations.Message.interaction");
			if (interactionOwner == null || !(interactionOwner instanceof Interaction)) continue;
			Interaction interaction = (Interaction)interactionOwner;
			//own sender
			Element senderOwner = getElementXMIRef(messageNode, 
			"Behavioral_Elements.Collaborations.Message.sender");
			if (senderOwner == null || !(senderOwner instanceof ClassifierRole)) continue;
			ClassifierRole sender = (ClassifierRole)senderOwner;
			//own receiver
			Element receiverOwner = getElementXMIRef(messageNode, 
			"Behavioral_Elements.Collaborations.Message.receiver");
			if (receiverOwner == null || !(receiverOwner instanceof ClassifierRole)) continue;
			ClassifierRole receiver = (ClassifierRole)receiverOwner;
			//own action
			Action action = getAction(messageNode,
			"Behavioral_Elements.Collaborations.Message.action");
			// A message with no resolvable action is dropped, even when sender and receiver
			// resolve.
			if (action == null) continue;
			// An action with a blank script is replaced by a new Action named after the message;
			// the replacement is neither cached nor registered with a node, and the shared cached
			// action is left unchanged.
			if (action.getScript() == null || action.getScript().trim().equals("")) {
				String actionName = getName(messageNode);
				if (actionName == null) actionName = "";
				action = new Action(actionName);
			}
			
			uml.parser.xmi.metamodel.Message message = interaction.createMessage(getName(messageNode),sender,action,receiver); 
			messages.add(message);
			addElementNode(message,messageNode);			
		}
		// Second pass: messages exist by now, so predecessor references can resolve to any of
		// them; the debug log is written here only for messages that have a node.
		for(uml.parser.xmi.metamodel.Message message : messages) {
			Node messageNode = getNode(message);
			if (messageNode == null) continue;
			//set predecessors
			List<Element> predecessors = 
				getElementXMIRefs(messageNode, 
				"Behavioral_Elements.Collaborations.Message.predecessor");
			for(Element predecessor : predecessors) {
				if(predecessor != null && predecessor instanceof uml.parser.xmi.metamodel.Message) {
					message.addPredecessor((uml.parser.xmi.metamodel.Message)predecessor);
				}
			}
			
			Message.debug().info(message.toString());	
		}
		
		return messages;
	}
	
	/**
	 * Unlike the other model-level steps, objects are not filtered by containment in the model
	 * node; every Object node whose classifier resolves to a Class is added to the given model,
	 * and one typed by a data type or signal is skipped.
	 */
	private List<uml.parser.xmi.metamodel.Object> addObjects(Model model) 
	{
		List<uml.parser.xmi.metamodel.Object> objects = new ArrayList<uml.parser.xmi.metamodel.Object>();
		List<Node> objectNodes = 
			getXMINodes("Behavioral_Elements.Common_Behavior.Object");
		
		for(Node objectNode : objectNodes) {
			//own clazz
			Element typeOwner = getElementXMIRef(objectNode, 
					"Behavioral_Elements.Common_Behavior.Instance.classifier");
			if (typeOwner == null || !(typeOwner instanceof uml.parser.xmi.metamodel.Class)) continue;
			uml.parser.xmi.metamodel.Class type = (uml.parser.xmi.metamodel.Class)typeOwner;
			
			uml.parser.xmi.metamodel.Object object = model.createObject(getName(objectNode),type); 
			objects.add(object);
			addElementNode(object,objectNode);
			
			Message.debug().info(object.toString());	
		}

		return objects;
	}
	
	private List<Link> addLinks(Model model) 
	{
		List<Link> links = new ArrayList<Link>();
		List<Node> linkNodes = 
			getXMINodes("Behavioral_Elements.Common_Behavior.Link");
		//init internals
		for(Node linkNode : linkNodes) {
			//own association
			Element associationOwner = getElementXMIRef(linkNode, 
			"Behavioral_Elements.Common_Behavior.Link.association");
			// The association is optional: none gives a link created with a null association, and
			// only a reference to another kind drops the link.
			if (associationOwner != null && !(associationOwner instanceof Association)) continue;
			Association association = (Association)associationOwner;

			Link link = model.createLink(getName(linkNode),association); 
			links.add(link);
			addElementNode(link,linkNode);
			
			Message.debug().info(link.toString());	
		}
		
		return links;
	}
	
	/**
	 * Each end needs an owning Link and an Object instance, so it relies on addLinks and
	 * addObjects having run first.
	 */
	private List<LinkEnd> addLinkEnds()  
	{
		List<LinkEnd> linkEnds = new ArrayList<LinkEnd>();
		//init internals
		List<Node> linkEndNodes = 
			getXMINodes("Behavioral_Elements.Common_Behavior.LinkEnd");
		for(Node linkEndNode : linkEndNodes) {
			//own link
			Element linkOwner = getElementXMIOwner(linkEndNode, 
			"Behavioral_Elements.Common_Behavior.LinkEnd.link");
			if (linkOwner == null || !(linkOwner instanceof Link)) continue;
			Link link = (Link)linkOwner;
			//own instance
			Element instanceOwner = getElementXMIRef(linkEndNode, 
			"Behavioral_Elements.Common_Behavior.LinkEnd.instance");
			if (instanceOwner == null || !(instanceOwner instanceof uml.parser.xmi.metamodel.Object)) continue;
			uml.parser.xmi.metamodel.Object instance = (uml.parser.xmi.metamodel.Object)instanceOwner;
			
			LinkEnd linkEnd = link.createLinkEnd(getName(linkEndNode),instance); 
			linkEnds.add(linkEnd);
			addElementNode(linkEnd,linkEndNode);
			
			Message.debug().info(linkEnd.toString());	
		}
		
		return linkEnds;
	}
	
	/**
	 * A stimulus is created on its communication link and needs both sender and receiver to
	 * resolve to Objects; a stimulus without a link is skipped.
	 */
	private List<Stimulus> addStimuli()  
	{
		List<Stimulus> stimuli = new ArrayList<Stimulus>();
		//init internals
		List<Node> stimulusNodes = 
			getXMINodes("Behavioral_Elements.Common_Behavior.Stimulus");
		for(Node stimulusNode : stimulusNodes) {
			Link link = null;
			Element linkOwner = getElementXMIRef(stimulusNode,"Behavioral_Elements.Common_Behavior.Stimulus.communicationLink");
			if (linkOwner != null && linkOwner instanceof Link) {
				link = (Link)linkOwner;
			}
			if (link == null) continue;
			//own sender
			Element senderOwner = getElementXMIRef(stimulusNode, 
			"Behavioral_Elements.Common_Behavior.Stimulus.sender");
			if (senderOwner == null || !(senderOwner instanceof uml.parser.xmi.metamodel.Object)) continue;
			uml.parser.xmi.metamodel.Object sender = (uml.parser.xmi.metamodel.Object)senderOwner;
			//own receiver
			Element receiverOwner = getElementXMIRef(stimulusNode, 
			"Behavioral_Elements.Common_Behavior.Stimulus.receiver");
			if (receiverOwner == null || !(receiverOwner instanceof uml.parser.xmi.metamodel.Object)) continue;
			uml.parser.xmi.metamodel.Object receiver = (uml.parser.xmi.metamodel.Object)receiverOwner;
			
			Stimulus stimulus = link.createStimulus(
				getName(stimulusNode),sender,receiver); 
			stimuli.add(stimulus);
			addElementNode(stimulus,stimulusNode);
			
			Message.debug().info(stimulus.toString());	
		}
		
		return stimuli;
	}
	
	/**
	 * Attaches each constraint to its constrained element, whatever its kind, and skips nodes
	 * without a body expression. For an Interaction the same script is also appended to its
	 * timings, so it appears both as a constraint and as a timing.
	 */
	private List<Constraint> addConstraints() 
	{
		List<Constraint> constraints = new ArrayList<Constraint>();
		List<Node> constraintNodes = getXMINodes("Foundation.Core.Constraint");
		for(Node constraintNode : constraintNodes) {
			Element constrainedElement = getElementXMIOwner(constraintNode, 
				"Foundation.Core.Constraint.constrainedElement");
			if (constrainedElement == null) 
				continue;
			Node constraintBodyNode = getChild(constraintNode, 
					"Foundation.Core.Constraint.body");
			if(constraintBodyNode==null)
				continue;
			constraintBodyNode =  getDescendant(constraintBodyNode,
				"Foundation.Data_Types.Expression.body");
			if (constraintBodyNode == null) 
				continue;
			String script = constraintBodyNode.getTextContent();
			
			Constraint constraint = new Constraint(getName(constraintNode),script);
			constraints.add(constraint);
			constrainedElement.addConstraint(constraint);
			if (constrainedElement instanceof Interaction)
				((Interaction)constrainedElement).getTimings().add(script);
			
			Message.debug().info(constraint.toString());
		}
		return constraints;
	}
	
	/**
	 * Needs the owning element, a tag and a value; tag and value are read through the superclass's
	 * single-argument getElementString, and a null from either skips the node.
	 */
	private List<TaggedValue> addTaggedValues() 
	{
		List<TaggedValue> taggedValues = new ArrayList<TaggedValue>();
		List<Node> taggedNodes = getXMINodes("Foundation.Extension_Mechanisms.TaggedValue");
		
		for(Node taggedNode : taggedNodes) {
			Element modelElement = getElementXMIOwner(taggedNode, 
			"Foundation.Extension_Mechanisms.TaggedValue.modelElement");
			if (modelElement == null) 
				continue;
			Node tagNode = getChild(taggedNode, 
				"Foundation.Extension_Mechanisms.TaggedValue.tag");
			if(tagNode == null)
				continue;
			String tag = getElementString(tagNode);
			if(tag == null)
				continue;
			Node valueNode = getChild(taggedNode, 
				"Foundation.Extension_Mechanisms.TaggedValue.value");
			if(valueNode == null)
				continue;
			String value = getElementString(valueNode);
			if(value == null)
				continue;
			TaggedValue tagged = new TaggedValue(tag,value);
			taggedValues.add(tagged);
			modelElement.addTaggedValue(tagged);
			Message.debug().info(tagged.toString());
		}
		
		return taggedValues;
	}

}
