/*
 * Reads a system state from a run of the Promela model back into a UML system state. For each
 * object, translate first walks the object's slot of the event queues channel, decoding each
 * message's event with getEvent and its arguments with value. Then, if the class has a state
 * machine and the object's process appears in the state, it reads the active vertices through
 * addVertices and the attribute values. number makes every vertex and event comparison use the
 * value the constant's macro had in the run. The symbol table must be the one that translated the
 * run's model, since processes, variables and ids come from it.
 */
package translation.uml2promela;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import promela.PChannel;
import promela.PConstant;
import promela.PVariable;
import promela.run.PProcessState;
import promela.run.PSystemState;

import uml.UAttribute;
import uml.UBehavioural;
import uml.UClass;
import uml.UClassifier;
import uml.UExpression;
import uml.UObject;
import uml.UParameter;
import uml.run.UObjectState;
import uml.run.USystemState;
import uml.smile.SConstant;
import uml.smile.SVariable;
import uml.statemachine.UEvent;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UVertex;
import uml.statemachine.semantics.URegionTree;

import util.Identifier;

/**
 * Promela run state to UML run state translator: reads the state of a run of the Promela model
 * of a collaboration back through the symbol tables of its translation. An object's process
 * holds its active vertices (one state variable per region) and its attributes (static ones are
 * global); the event queues array holds the events waiting for each object.
 *
 * The numbers of vertices and events hang on the order the translation met them in, which can
 * differ between two translations of the same model; so they are taken by name from the macros
 * of the Promela model that was run.
 */
@NonNullByDefault
public class RunTranslator {

	private RunTranslator() {
	}

	/**
	 * Translates a system state of a run of the model that the symbol table was filled by
	 * (UMLTranslator.translate). Only objects whose process has been started have a state.
	 *
	 * @param numbers the values of the macros of the Promela model that was run, by name
	 */
	public static USystemState translate(PSystemState state, ModelSymbolTable symbolTable, Map<String, Integer> numbers) {
		USystemState systemState = new USystemState();
		PChannel queues = symbolTable.getEventQueuesChannel();
		// Message fields follow the send order in UMLTranslator.invoke: field 0 is the event
		// constant, field 1 is the sender's id when observed, and arguments start right after, at
		// 2 or 1.
		int start = symbolTable.isObserved() ? 2 : 1;
		for (UObject object : symbolTable.getCollaboration().getObjects()) {
			// The network block is written even when no event waits.
			systemState.getNetworkState();
			// The object's id constant is also its index in the queues array.
			int id = symbolTable.getConstant(object).getValue();
			List<Integer> message;
			// Message i of the queue is read until an empty list comes back. A message whose event
			// number matches nothing is skipped, and the loop goes on with the next one.
			for (int i = 0; !(message = state.getValue(queues, id, i)).isEmpty(); i++) {
				UEvent event = getEvent(object.getC1ass(), message.get(0), symbolTable, numbers);
				if (event == null) {
					continue;
				}
				List<UExpression> arguments = new ArrayList<>();
				UBehavioural behavioural = event.getBehavioural();
				if (behavioural != null) {
					for (UParameter parameter : behavioural.getParameters()) {
						// arguments.size() serves as the parameter index, so parameter k is read
						// from field start + k; when observed, the second parameter is at field 3.
						// Padding fields past the behavioural's parameters are never read.
						arguments.add(value(parameter.getClassifier(), message.get(start + arguments.size()), symbolTable));
					}
				}
				// The sender is only known when observed; otherwise it is left null.
				systemState.getNetworkState().addMessage(start == 2 ? symbolTable.getObject(message.get(1)) : null, object,
						event, arguments);
			}
			UClass uClass = object.getC1ass();
			int number = symbolTable.getProcessNumber(object);
			// A negative process number is treated like a class without a state machine: the
			// object gets queue messages but no object state.
			if (uClass.getStateMachine() == null || number < 0) {
				continue;
			}
			StateMachineSymbolTable table = symbolTable.getStateMachineSymbolTable(uClass);
			PProcessState processState = state.getProcessState(table.getProcess(), number);
			if (processState == null) {
				continue;
			}
			UObjectState objectState = systemState.getObjectState(object);
			addVertices(table.getStateMachine().getRegions(),
					URegionTree.create(table.getStateMachine()).getRegionNames(), processState, table, numbers, objectState);
			for (UAttribute attribute : table.getOrderedAttributes()) {
				List<UExpression> values = new ArrayList<>();
				for (int i = 0; i < StateMachineSymbolTable.getElementsNumber(attribute); i++) {
					UExpression initial = attribute.getInitialValue(i);
					// A final attribute with an initial value is never read from the state; any
					// other final element is read like a variable.
					if (attribute.isFinal() && initial != null) {
						// Constants are printed only if they change, so their initial values are taken.
						values.add(initial);
						continue;
					}
					PVariable variable = table.getVariable(attribute);
					boolean simple = attribute.getType().isSimple();
					// Static attributes are read from the global state and the others from the
					// process; for an array, element i is read, and for a simple attribute the
					// loop runs once.
					int value = attribute.isStatic() ? (simple ? state.getValue(variable) : state.getValue(variable, i))
							: (simple ? processState.getValue(variable) : processState.getValue(variable, i));
					values.add(value(attribute.getClassifier(), value, symbolTable));
				}
				objectState.setValues(attribute, values);
			}
		}
		return systemState;
	}

	/**
	 * Adds the vertices of the regions whose state variable holds their constant, and those active
	 * in the regions of these.
	 */
	private static void addVertices(List<URegion> regions, Map<URegion, String> regionNames, PProcessState processState,
			StateMachineSymbolTable table, Map<String, Integer> numbers, UObjectState objectState) {
		for (URegion region : regions) {
			String name = regionNames.get(region);
			// A region with no name is skipped, together with all regions nested below it.
			if (name == null) {
				continue;
			}
			// One state variable per region holds the number of its active vertex; with value 3,
			// the vertex whose constant's macro is 3 is added.
			int value = processState.getValue(table.getVariable(SVariable.state(name)));
			for (UVertex vertex : region.getVertices()) {
				if (number(table.getConstant(SConstant.vertex(vertex)), numbers) == value) {
					objectState.addVertex(vertex);
					// Only active states are descended into, so substates of inactive states are
					// never reported.
					if (vertex instanceof UState) {
						addVertices(((UState) vertex).getRegions(), regionNames, processState, table, numbers, objectState);
					}
				}
			}
		}
	}

	/**
	 * The event with a number in the queue of an object of a class: a signal or call of the class,
	 * or an event local to a state machine; null if there is none.
	 */
	private static @Nullable UEvent getEvent(UClass uClass, int number, ModelSymbolTable symbolTable,
			Map<String, Integer> numbers) {
		for (UBehavioural behavioural : uClass.getBehaviourals()) {
			// The class's behaviourals are tried before local events, and the first match wins;
			// cases maps an operation to a call event and a reception to a signal event.
			if (number(symbolTable.getConstant(behavioural), numbers) == number) {
				return behavioural.cases(UEvent::call, UEvent::signal);
			}
		}
		for (UEvent event : symbolTable.getLocalEvents()) {
			if (number(symbolTable.getConstant(event), numbers) == number) {
				return event;
			}
		}
		return null;
	}

	/**
	 * The number of a constant in the model that was run: its macro's value there.
	 */
	private static int number(PConstant constant, Map<String, Integer> numbers) {
		Integer number = numbers.get(constant.getName());
		// A constant missing from the run's macros keeps its value from this translation.
		return number != null ? number : constant.getValue();
	}

	/**
	 * A value as a UML constant: a boolean, an object by name (null for no object) or an integer.
	 */
	private static UExpression value(UClassifier classifier, int value, ModelSymbolTable symbolTable) {
		// Any non-zero value reads as true for a boolean.
		if (classifier.equals(symbolTable.getModel().getBoolean())) {
			return UExpression.boolConst(value != 0);
		}
		if (classifier instanceof UClass) {
			@Nullable UObject object = symbolTable.getObject(value);
			// An id that names no object, such as the empty constant, reads back as null.
			return object == null ? UExpression.nullConst() : UExpression.statual(Identifier.id(object.getName()));
		}
		return UExpression.intConst(value);
	}
}
