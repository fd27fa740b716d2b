/*
 * Builds a C++ system from a UML collaboration. translate first turns every model class into a C++
 * class through translateClass. Then, only when the collaboration is non-empty, it declares one
 * pointer global per object plus an event pointer and adds the setup and loop functions.
 * translateClass fills the classifier symbol table with attributes, receptions and operations; for
 * classes with a state machine it also adds the machine code and an event pool created in the
 * constructor. setupMethod allocates, configures and initialises the objects, and loopMethod emits
 * one poll-and-handle step per object that has a state machine.
 */
package translation.uml2cpp.arduino;

import cpp.CBlock;
import cpp.CClass;
import cpp.CCode;
import cpp.CIfElse;
import cpp.CMethod;
import cpp.CSequence;
import cpp.CSystem;
import cpp.CVariableDeclaration;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNullByDefault;

import translation.uml2cpp.ClassifierSymbolTable;
import translation.uml2cpp.ModelSymbolTable;
import translation.uml2cpp.SmileTranslator;

import uml.UAttribute;
import uml.UClass;
import uml.UCollaboration;
import uml.UModel;
import uml.statemachine.UStateMachine;
import uml.statemachine.semantics.UCompletionTree;
import uml.statemachine.semantics.UTimerTree;

// translation helper class for arduino specific translation
@NonNullByDefault
public class UMLTranslator {
	
	/**
	 * Every model class passes through translateClass before any object is looked up, so the class
	 * names and attribute setters read later by the object globals, setupMethod and loopMethod
	 * have already been created.
	 */
	public static CSystem translate(UCollaboration collaboration) {
		UModel uModel = collaboration.getModel();
		CSystem system = new CSystem();
		ModelSymbolTable symbolTable = new ModelSymbolTable(collaboration, system);
		for (var uClass : uModel.getClasses()) {
			system.addClass(translateClass(uClass, symbolTable));
		}

		// An empty collaboration yields only the translated classes, with no globals, setup or
		// loop.
		if (!collaboration.isEmpty()) {

			for (var object : collaboration.getObjects()) {
				ClassifierSymbolTable classifierSymbolTable = symbolTable.getClassifierSymbolTable(object.getC1ass());
				String typeName = classifierSymbolTable.getCClass().getName();
				// Each object becomes a global pointer of its class type; it stays nullptr until
				// the generated setup allocates it.
				system.addVariable(new CVariableDeclaration(object.getName(), typeName + "*", "nullptr"));
			}
			// variable for current event, used in loop
			system.addVariable(new CVariableDeclaration("current", "runtime::event*", "nullptr"));

			system.addMethod(setupMethod(collaboration, symbolTable));
			system.addMethod(loopMethod(collaboration, symbolTable));
		}

		return system;
	}

	public static CClass translateClass(UClass uClass, ModelSymbolTable symbolTable) {
		ClassifierSymbolTable classifierSymbolTable = symbolTable.getClassifierSymbolTable(uClass);

		for (var attribute : uClass.getAttributes()) {
			classifierSymbolTable.createAttribute(attribute);
		}
		// Receptions are registered as methods before operations, all before the state machine
		// code that may call them is generated.
		for (var reception : uClass.getReceptions()) {
			classifierSymbolTable.createMethod(reception);
		}
		for (var operation : uClass.getOperations()) {
			classifierSymbolTable.createMethod(operation);
		}

		CClass cClass = classifierSymbolTable.getCClass();

		UStateMachine uStateMachine = uClass.getStateMachine();

		// Only classes with a state machine get machine code, the eventpool header and an event
		// pool; other classes end up with just their attributes and methods.
		if (uStateMachine != null) {
			SmileTranslator.translate(uStateMachine.getMachine(classifierSymbolTable.getProperties()), classifierSymbolTable);
			// eventqueue helper class
			cClass.addHeader("eventpool");

			// The pool is sized from the model: the largest parameter count, the external,
			// deferred and internal queue capacities from the properties, and the maximum
			// completion and timer counts computed from the machine. For example, values 2, 8, 4,
			// 4, 1 and 0 give "<access> = new runtime::eventpool(2, 8, 4, 4, 1, 0);".
			String createEventPool = classifierSymbolTable.getEventQueueAccess() + " = new runtime::eventpool("
					+ uClass.getMaxParameters() + ", "
					+ classifierSymbolTable.getProperties().getExternalQueueCapacity() + ", "
					+ classifierSymbolTable.getProperties().getDeferredQueueCapacity() + ", "
					+ classifierSymbolTable.getProperties().getInternalQueueCapacity() + ", "
					+ UCompletionTree.create(uStateMachine).getMaxCompletionsNumber() + ", "
					+ UTimerTree.create(uStateMachine).getMaxTimersNumber() + ");";
			// Because this is a constructor statement, every instance creates its own pool when it
			// is constructed.
			cClass.getConstructor().addBlockStatement(new CCode(createEventPool));

		}

		return cClass;
	}

	public static CMethod setupMethod(UCollaboration collaboration, ModelSymbolTable symbolTable) {
		CMethod cMethod = new CMethod("setup", "void", Arrays.asList(), "public");
		// This first pass only allocates, so all objects exist before any setter call runs and no
		// setter is invoked through a null global.
		for (var object : collaboration.getObjects()) {

			ClassifierSymbolTable classifierSymbolTable = symbolTable.getClassifierSymbolTable(object.getC1ass());
			String typeName = classifierSymbolTable.getCClass().getName();
			cMethod.getBody().addBlockStatement(new CCode(object.getName() + " = " + "new " + typeName + "();"));
		}
		for (var object : collaboration.getObjects()) {
			ClassifierSymbolTable classifierSymbolTable = symbolTable.getClassifierSymbolTable(object.getC1ass());

			for (var slot : object.getSlots()) {
				UAttribute uAttribute = slot.getAttribute();
				String setterName = classifierSymbolTable.getAttributeSetterName(uAttribute);
				// A slot whose attribute has no setter in the symbol table is skipped and produces
				// no output.
				if (setterName == null) {
					continue;
				}

				// set string for value
				StringBuilder valueString = new StringBuilder();
				// Array attributes wrap the translated values in a braced initializer, giving "new
				// <type>{ <values> }".
				if (uAttribute.isArray()) {
					valueString.append("new");
					valueString.append(" ");
					valueString.append(classifierSymbolTable.getTypeName(uAttribute.getType()));
					valueString.append("{ ");
				}
				valueString.append(translation.uml2cpp.UMLTranslator.translateExpressions(slot.getValues(), slot.getValuesContext(), classifierSymbolTable));
				
				if (uAttribute.isArray()) {
					valueString.append(" }");
				}
				cMethod.getBody().addBlockStatement(new CCode(object.getName() + "->" + setterName + "(" + valueString.toString() + ");"));
			}
		}

		// empty line
		cMethod.getBody().addBlockStatement(new CCode(""));

		// execute all initial transitions
		for (var object : collaboration.getObjects()) {
			// init() is emitted only for objects with a state machine, and only after every slot
			// has been set, so the initial transitions run on fully configured objects.
			if (object.getC1ass().getStateMachine() != null) {
				cMethod.getBody().addBlockStatement(new CCode(object.getName() + "->" + "init();"));
			}
		}

		return cMethod;
	}

	public static CMethod loopMethod(UCollaboration collaboration, ModelSymbolTable symbolTable) {
		CMethod cMethod = new CMethod("loop", "void", Arrays.asList(), "public");
		
		// followup holds the blank line that goes before the next emitted block, so blank lines
		// appear only between blocks and never after the last one.
		CCode followup = null;
		for (var object : collaboration.getObjects()) {
			
			UClass uClass = object.getC1ass();
			UStateMachine uStateMachine = uClass.getStateMachine();
			// Objects without a state machine produce no code in loop and do not trigger a blank
			// line.
			if (uStateMachine == null) {
				continue;
			}
			
			//add previous followup
			if (followup != null) {
				cMethod.getBody().addBlockStatement(followup);
			}
			
			// statement for handling event
			CSequence handling = new CSequence(
					new CCode(symbolTable.getEventAccess() + " = " + object.getName() + "->ep->poll();"),

					new CIfElse(symbolTable.getEventAccess() + " != nullptr",

							new CBlock(new CCode(object.getName() + "->handle(" + symbolTable.getEventAccess() + ");"),
									new CCode(object.getName() + "->ep->handled();")),

							null));

			// Each generated loop pass takes at most one event per object, in collaboration order:
			// it polls into the event variable and, if the result is non-null, handles the event
			// and then reports it handled. Unless the machine's terminated condition is known to
			// be false, this step is wrapped in a hasterminated() check, so a finished object
			// stops taking events.
			if (!uStateMachine.getMachine(symbolTable.getClassifierSymbolTable(uClass).getProperties())
					.getTerminated().isFalse()) {
				cMethod.getBody().addBlockStatement(
						new CIfElse("!"+object.getName() + "->hasterminated()", handling.asStatement(), null));
			} else {
				cMethod.getBody().addBlockStatement(handling);
			}
			
			// empty line
			followup = new CCode("");

		}

		return cMethod;
	}

}
