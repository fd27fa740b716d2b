/*
 * Translates a UML collaboration into SystemC C++ code and its build files. translate fills one
 * ModelSymbolTable in two passes. The first pass registers every class's attributes, receptions,
 * operations and constructor. The second passes each class's state machine to SmileTranslator, so
 * machine code can refer to any class member already registered. getCPPCode gathers the class
 * modules into a CSystem, which getMakefile and getController walk to emit build rules and include
 * lines. getEventQueue emits a header of event types and fixed-capacity ring buffers. The nested
 * visitors turn actions into CSequence statements and expressions into C++ text through the
 * classifier symbol tables.
 */
package translation.uml2systemc;

import cpp.CBlock;
import cpp.CClass;
import cpp.CCode;
import cpp.CIfElse;
import cpp.CSequence;
import cpp.CSystem;
import cpp.systemc.SCModule;
import cpp.systemc.SCRestart;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UAction;
import uml.UAttribute;
import uml.UBehavioural;
import uml.UClass;
import uml.UCollaboration;
import uml.UContext;
import uml.UExpression;
import uml.UModel;
import uml.UOperation;
import uml.UOperator;
import uml.UReception;
import uml.UStatual;
import uml.statemachine.UStateMachine;

import util.Formatter;

/**
 * Translates an UCollaboration (uml::uml.Collaboration) to a System C Model
 * 
 */
@NonNullByDefault
public class UMLTranslator {

	/**
	 * Symbol table for the model
	 */
	private ModelSymbolTable modelSymbolTable;

	/**
	 * Private, so in this class only translate creates instances, and each translator it returns
	 * has finished both passes.
	 */
	private UMLTranslator(UCollaboration input) {
		// Every later lookup of models, classifiers, properties and names goes through this table.
		modelSymbolTable = new ModelSymbolTable(input);
	}

	/**
	 * Creates an UMLTranslator for the given collaboration and performs the
	 * translation
	 * 
	 * @param input
	 *            a Collaboration
	 * @return an UMLTranslator
	 */
	public static UMLTranslator translate(UCollaboration input) {
		UMLTranslator translator = new UMLTranslator(input);
		UModel model = translator.modelSymbolTable.getModel();
		/* translate everything but statemachines */
		for (UClass umlClass : model.getClasses()) {
			// Each class has its own classifier symbol table, and the second loop fetches the same
			// one again.
			ClassifierSymbolTable classSymbolTable = translator.modelSymbolTable.getClassifierSymbolTable(umlClass);
			// Attributes are registered first; receptions and then operations are all registered
			// as methods of the same table.
			for (UAttribute attribute : umlClass.getAttributes())
				classSymbolTable.createAttribute(attribute);
			for (UReception reception : umlClass.getReceptions())
				classSymbolTable.createMethod(reception);
			for (UOperation operation : umlClass.getOperations())
				classSymbolTable.createMethod(operation);
			// The constructor is fetched only after all of this class's attributes and methods are
			// registered, then attached to the class's module.
			classSymbolTable.getCModule().addConstructor(classSymbolTable.getConstructor());
		}

		/* translate the statemachines */
		for (UClass umlClass : model.getClasses()) {
			// This second loop starts only after the first has covered every class, so a machine
			// can use any class's attributes and methods.
			ClassifierSymbolTable classSymbolTable = translator.modelSymbolTable.getClassifierSymbolTable(umlClass);
			UStateMachine machine = umlClass.getStateMachine();
			// Classes without a state machine get null and produce no machine code.
			if(machine!=null) {
				// The machine is built with the class table's properties, and SmileTranslator
				// writes its output into that same table.
				SmileTranslator.translate(machine.getMachine(classSymbolTable.getProperties()), classSymbolTable);
			}
		}
		
		
		return translator;
	}

	/**
	 * Builds a new CSystem on every call, adding one module per class in the model's class order;
	 * getMakefile and getController each call it again.
	 */
	public CSystem getCPPCode() {
		CSystem cpp = new CSystem();
		UModel model = modelSymbolTable.getModel();
		for (UClass umlClass : model.getClasses()) {
			cpp.addClass(modelSymbolTable.getClassifierSymbolTable(umlClass).getCModule());
		}
		return cpp;		
	}

	/**
	 * Builds a makefile with one target, all. For classes A and B it compiles src/A.cpp to o/A.o,
	 * then src/B.cpp to o/B.o, then src/Controller.cpp, and links o/A.o o/B.o o/Controller.o into
	 * emu with -lsystemc. Recipe lines start with a tab, as make requires.
	 */
	public String getMakefile() {
		StringBuilder result = new StringBuilder();
		result.append("CC=g++\n");
		result.append("INCLUDES=.\n");
		result.append("LIBRARYDIR=.\n");
		result.append("\n");
		result.append("all:\n");
		// Object names are collected apart from the recipe lines so the link line can come after
		// every compile line; each name ends with a space, so o/Controller.o can be appended
		// directly.
		StringBuffer objectfiles = new StringBuffer();
		
		
		for (CClass cClass: getCPPCode().getCClasses()) {
			result.append("\t$(CC) -c -g -w src/"+cClass.getName()+".cpp -o o/"+cClass.getName()+".o -I$(INCLUDES)\n");
			objectfiles.append("o/"+cClass.getName()+".o ");
		}
		// The controller source is compiled after all class sources and is not one of the CSystem
		// classes.
		result.append("\t$(CC) -c -g -w src/Controller.cpp -o o/Controller.o  -I$(INCLUDES)\n");
		result.append("\t$(CC) -g -o emu -L$(LIBRARYDIR) "+objectfiles+"o/Controller.o -lsystemc\n");
		
		return result.toString();
	}
	
	/**
	 * Emits the controller source: includes for SystemC, the event queue header and each class
	 * header under ../include, then the controller module built by SmileTranslator from the whole
	 * model symbol table.
	 */
	public String getController() {
		StringBuilder result = new StringBuilder();
		result.append("#include <systemc.h>\n");
		result.append("#include \"../include/sc_eventqueue.h\"\n");
		for (CClass cClass: getCPPCode().getCClasses()) {
			result.append("#include \"../include/"+cClass.getName()+".hh\"\n");
		}
		
		// The controller module is built from the whole symbol table, so this should run after
		// translate has filled it.
		SCModule controller = SmileTranslator.createController(modelSymbolTable);		
		result.append(controller.getHeaderFile() + controller.getDefinitions() + "\n");
		
		return result.toString();
	}
	
	/**
	 * Builds the event queue header text from the model: the parameter array size comes from the
	 * model, and the three queue capacities come from the model properties.
	 */
	public final String getEventQueue() {
		// Takes the largest parameter count over every behavioural of every class; with identity
		// 0, a model without behaviourals gives 0. For example, a reception with 2 parameters and
		// an operation with 3 gives 3. At 0, the #if MAX_PARAMETER_SIZE>0 guards drop the parm
		// array from the generated event.
		int max_parm_size=modelSymbolTable.getModel().getClasses().stream().flatMap(
		(c -> c.getBehaviourals().stream().map(b-> b.getParameters().size()))).reduce(0,(x,y)-> Integer.max(x,y));

		// Capacities become #define values that size fixed C++ arrays, so the ring buffers never
		// grow at run time.
		int internalQueueSize = modelSymbolTable.getProperties().getInternalQueueCapacity();
		int externalQueueSize =modelSymbolTable.getProperties().getExternalQueueCapacity();

		// In the generated header, event equality compares name, type and every parm slot but not
		// sender, and event_int equality compares only name and type. Each queue is a ring buffer:
		// enqueue prints an overflow and returns false when full, and dequeue returns a DUMMY
		// event when empty. removeall first pops matches from the head, then shifts later
		// survivors back over cleared slots and pulls write back. For example, removing a from
		// [a,b,a,c] pops the head to leave [b,a,c], clears the second a, moves c back one slot,
		// and leaves [b,c] with size 2.
		return "#define MAX_PARAMETER_SIZE "+max_parm_size+"\n"+
		"#define INTERNAL_QUEUE_SIZE "+internalQueueSize+"\n"+
		"#define DEFERRED_QUEUE_SIZE "+modelSymbolTable.getProperties().getDeferredQueueCapacity()+"\n"+
		"#define EXTERNAL_QUEUE_SIZE "+externalQueueSize+"\n"+
		"\n"+
		"#include <systemc.h>\n"+
		"#include <iostream>\n"+
		"#ifndef EVENTQUEUE_H_\n"+
		"#define EVENTQUEUE_H_\n"+
		"\n"+
		"\n"+
		" struct event {\n"+
		"    enum etype {SIGNAL=1,CALL=2,TIME=3,COMPLETION=4,CHANGE=5,ACK=6,DUMMY=-1};\n"+
		"    etype type;\n"+
		"    int name;\n"+
		"    int sender;\n"+
		"#if MAX_PARAMETER_SIZE>0\n"+
		"    int parm[MAX_PARAMETER_SIZE];\n"+
		"#endif\n"+
		"    event() {\n"+
		"       name=-1;\n"+
		"       type=DUMMY;\n"+
		"       sender=-1;\n"+
		"    }\n"+
		"    event (int id,etype type) {\n"+
		"       this->name=id;\n"+
		"       this->type=type;\n"+
		"       sender=-1;\n"+
		"    }\n"+
		"    event (int id,etype type,int __sender) {\n"+
		"       this->name=id;\n"+
		"       this->type=type;\n"+
		"       sender=__sender;\n"+
		"    }\n"+
		"    \n"+
		"    \n"+
		"    ~event () {}\n"+
		"    inline bool operator== (const event&e2) {\n"+
		"      bool b1 = name==e2.name && type==e2.type;\n"+
		"#if MAX_PARAMETER_SIZE >0\n"+
		"      for (int i=0;i<MAX_PARAMETER_SIZE;i++)\n"+
		"        if (parm[i]!=e2.parm[i]) return false;\n"+
		"#endif\n"+
		"      return b1;\n"+
		"              \n"+
		"    }\n"+
		"    friend ostream& operator<< (ostream& s, const event& e) {\n"+
		"       s << \"event(\" << e.name << \",\" <<e.type;\n"+
		"       if (e.type == event::SIGNAL || e.type == event::CALL) {\n"+
		"         s << \",sender=\"<<e.sender;\n"+
		"#if MAX_PARAMETER_SIZE >0\n"+
		"         s << \",parm=(\"<<e.parm[0];\n"+
		"         for (int i=1;i<MAX_PARAMETER_SIZE;i++)\n"+
		"           s<<\",\"<<e.parm[i];\n"+
		"         s << \")\";\n"+
		"#endif\n"+
		"      }\n"+
		"      s <<\")\";\n"+
		"      return s;\n"+
		"    }\n"+
		"   inline event& operator = (const event& e) {\n"+
		"      name = e.name;\n"+
		"      type = e.type;\n"+
		"      sender= e.sender;\n"+
		"#if MAX_PARAMETER_SIZE>0\n"+
		"      for (int i=0;i<MAX_PARAMETER_SIZE;i++)\n"+
		"      parm[i]= e.parm[i];\n"+
		"#endif\n"+
		"      return *this;\n"+
		"    }\n"+
		"    inline  friend void sc_trace(sc_core::sc_trace_file*& tf,const event& e, const std::string NAME)  {\n"+
		"      sc_trace(tf,e.name, NAME + \".name\");\n"+
		"      sc_trace(tf,e.type, NAME + \".type\");\n"+
		"    }\n"+
		"    \n"+
		"}; \n"+
		" struct event_int {\n"+
		"    event::etype type;\n"+
		"    int name;\n"+
		"    int min,max;\n"+
		"    event_int() {\n"+
		"       name=-1;\n"+
		"       type=event::DUMMY;\n"+
		"    }\n"+
		"    event_int (int id,event::etype type) {\n"+
		"       this->name=id;\n"+
		"       this->type=type;\n"+
		"    }\n"+
		"    event_int (int id,int min,int max) {\n"+
		"       this->name=id;\n"+
		"       this->type=event::TIME;\n"+
		"       this->min=min;\n"+
		"       this->max=max;\n"+
		"    }\n"+
		"    \n"+
		"    ~event_int () {}\n"+
		"    inline bool operator== (const event_int&e2) {\n"+
		"      return name==e2.name && type==e2.type;\n"+
		"    }\n"+
		"    friend ostream& operator<< (ostream& s, const event_int& e) {\n"+
		"      if (e.type==event::TIME) s << \"event (\" << e.name << \",\" <<e.type <<\",min=\"<<e.min<<\",max=\"<<e.max<<\")\";\n"+
		"      else s << \"event_int(\" << e.name << \",\" <<e.type <<\")\";\n"+
		"      return s;\n"+
		"    }\n"+
		"    inline  friend void sc_trace(sc_core::sc_trace_file*& tf,const event_int& e, const std::string NAME)  {\n"+
		"      sc_trace(tf,e.name, NAME + \".name\");\n"+
		"      sc_trace(tf,e.type, NAME + \".type\");\n"+
		"    }\n"+
		"\n"+
		"   inline event_int& operator = (const event_int& e) {\n"+
		"      name = e.name;\n"+
		"      type = e.type;\n"+
		"      max = e.max;\n"+
		"      min = e.min;\n"+
		"      return *this;\n"+
		"    }\n"+
		"}; \n"+
		"\n"+
		"\n"+
		"struct queue_external {\n"+
		"   event elements[EXTERNAL_QUEUE_SIZE];\n"+
		"   int size;\n"+
		"   int  read, write;\n"+
		"   queue_external () {\n"+
		"       read=write=size=0;\n"+
		"       for (int i=0;i<EXTERNAL_QUEUE_SIZE;i++) elements[i]=event();\n"+
		"   }\n"+
		"   \n"+
		"    bool enqueue(event e) {\n"+
		"       if(size <EXTERNAL_QUEUE_SIZE) { \n"+
		"           elements[write]=e;\n"+
		"           write=(write+1)%EXTERNAL_QUEUE_SIZE;\n"+
		"           size++;\n"+
		"           return true;\n"+
		"       } else {\n"+
		"           cout <<\"Buffer Overflow: \"<< *this <<\"!!!\\n\";\n"+
		"           return false;       \n"+
		"       }\n"+
		"   }\n"+
		"   \n"+
		"    event dequeue() {\n"+
		"       if (size>0) {\n"+
		"           event e=elements[read];\n"+
		"           elements[read]=event();\n"+
		"           read=(read+1)%EXTERNAL_QUEUE_SIZE;\n"+
		"           size--;\n"+
		"           return e;\n"+
		"       }\n"+
		"       return event();\n"+
		"   }\n"+
		"   \n"+
		"   bool isempty () {\n"+
		"       return size==0;\n"+
		"   }\n"+
		"   \n"+
		"   bool isfull() {\n"+
		"       return size==EXTERNAL_QUEUE_SIZE;\n"+
		"   }\n"+
		"   \n"+
		"   void print() {\n"+
		"       for (int i=0;i<EXTERNAL_QUEUE_SIZE;i++) cout << elements[i];\n"+
		"   }\n"+
		"   \n"+
		"    friend ostream& operator<< (ostream & s, const queue_external & m) {\n"+
		"       s <<\"[\";\n"+
		"       for (int i=0;i<EXTERNAL_QUEUE_SIZE;i++) {\n"+
		"           s << m.elements[i]<< ((i+1<EXTERNAL_QUEUE_SIZE)?\",\":\"\");\n"+
		"       }\n"+
		"       s << \"|(read=\"<<m.read<<\",write=\"<<m.write<<\",size=\"<<m.size<<\")]\";\n"+
		"       return s;\n"+
		"   }\n"+
		"   bool contains (event t) {\n"+
		"       if (size==0) return false;\n"+
		"       for (int i=0;i<size;i++) {\n"+
		"           int index=(read+i)%EXTERNAL_QUEUE_SIZE;\n"+
		"           if (elements[index]==t) return true;\n"+
		"       }\n"+
		"       return false;\n"+
		"   }\n"+
		"   \n"+
		"   void removeall(event t) {\n"+
		"       if (size==0) return ;\n"+
		"       int found=0;\n"+
		"       int index=read;\n"+
		"       bool fromfirst=true;\n"+
		"       \n"+
		"       for (int i=0;i<size;i++) {\n"+
		"         index=read;\n"+
		"         if (fromfirst && t==elements[index]) {\n"+
		"           elements[index]=event();\n"+
		"           index=(index+1)%EXTERNAL_QUEUE_SIZE;\n"+
		"           read=(read+1)%EXTERNAL_QUEUE_SIZE;\n"+
		"           size--;\n"+
		"         } \n"+
		"         else {\n"+
		"           fromfirst=false;\n"+
		"         }\n"+
		"           \n"+
		"       }\n"+
		"       for (int i=0;i<size;i++) {\n"+
		"       index=(read+i)%EXTERNAL_QUEUE_SIZE;\n"+
		"           if (elements[index]==t) {\n"+
		"               elements[index]=event();\n"+
		"               found++;\n"+
		"           }\n"+
		"           else if (found>0) {\n"+
		"               elements[(index-found+EXTERNAL_QUEUE_SIZE)%EXTERNAL_QUEUE_SIZE]=elements[index];\n"+
		"               elements[index]=event();\n"+
		"           }\n"+
		"       }\n"+
		"       write=(write-found+EXTERNAL_QUEUE_SIZE)%EXTERNAL_QUEUE_SIZE;\n"+
		"       size=size-found;\n"+
		"       \n"+
		"   }\n"+
		"};\n"+
		"\n"+
		"struct queue_deferred {\n"+
		"   event elements[DEFERRED_QUEUE_SIZE];\n"+
		"   int max_size;\n"+
		"   int size;\n"+
		"   int  read, write;\n"+
		"\n"+
		"   queue_deferred () {\n"+
		"       read=write=size=0;\n"+
		"       max_size=DEFERRED_QUEUE_SIZE;\n"+
		"   }\n"+
		"   \n"+
		"    bool enqueue(event e) {\n"+
		"       if(size <DEFERRED_QUEUE_SIZE) { \n"+
		"           elements[write]=e;\n"+
		"           write=(write+1)%DEFERRED_QUEUE_SIZE;\n"+
		"           size++;\n"+
		"           return true;\n"+
		"       } else {\n"+
		"           cout <<\"Buffer Overflow: \"<< *this <<\"!!!\\n\";\n"+
		"           return false;       \n"+
		"       }\n"+
		"   }\n"+
		"   \n"+
		"    event dequeue() {\n"+
		"       if (size>0) {\n"+
		"           event e=elements[read];\n"+
		"           elements[read]=event();\n"+
		"           read=(read+1)%DEFERRED_QUEUE_SIZE;\n"+
		"           size--;\n"+
		"           return e;\n"+
		"       }\n"+
		"       return event();\n"+
		"   }\n"+
		"   \n"+
		"   bool isempty () {\n"+
		"       return size==0;\n"+
		"   }\n"+
		"   \n"+
		"   bool isfull() {\n"+
		"       return size==DEFERRED_QUEUE_SIZE;\n"+
		"   }\n"+
		"   \n"+
		"   void print() {\n"+
		"       for (int i=0;i<DEFERRED_QUEUE_SIZE;i++) cout << elements[i];\n"+
		"   }\n"+
		"   \n"+
		"    friend ostream& operator<< (ostream & s, const queue_deferred & m) {\n"+
		"       s <<\"[\";\n"+
		"       for (int i=0;i<DEFERRED_QUEUE_SIZE;i++) {\n"+
		"           s << m.elements[i]<< ((i+1<DEFERRED_QUEUE_SIZE)?\",\":\"\");\n"+
		"       }\n"+
		"       s << \"|(read=\"<<m.read<<\",write=\"<<m.write<<\",size=\"<<m.size<<\")]\";\n"+
		"       return s;\n"+
		"   }\n"+
		"   bool contains (event t) {\n"+
		"       if (size==0) return false;\n"+
		"       for (int i=0;i<size;i++) {\n"+
		"           int index=(read+i)%DEFERRED_QUEUE_SIZE;\n"+
		"           if (elements[index]==t) return true;\n"+
		"       }\n"+
		"       return false;\n"+
		"   }\n"+
		"   \n"+
		"   void removeall(event t) {\n"+
		"       if (size==0) return ;\n"+
		"       int found=0;\n"+
		"       int index=read;\n"+
		"       bool fromfirst=true;\n"+
		"       \n"+
		"       for (int i=0;i<size;i++) {\n"+
		"       //while (elements[index]==t && size>0) {\n"+
		"           index=read;\n"+
		"           if (fromfirst && t==elements[index]) {\n"+
		"           elements[index]=event();\n"+
		"           index=(index+1)%DEFERRED_QUEUE_SIZE;\n"+
		"           read=(read+1)%DEFERRED_QUEUE_SIZE;\n"+
		"           size--;\n"+
		"           } else {\n"+
		"               fromfirst=false;\n"+
		"           }\n"+
		"           \n"+
		"       }\n"+
		"       for (int i=0;i<size;i++) {\n"+
		"       index=(read+i)%DEFERRED_QUEUE_SIZE;\n"+
		"           if (elements[index]==t) {\n"+
		"               elements[index]=event();\n"+
		"               found++;\n"+
		"           }\n"+
		"           else if (found>0) {\n"+
		"               elements[(index-found+DEFERRED_QUEUE_SIZE)%DEFERRED_QUEUE_SIZE]=elements[index];\n"+
		"               elements[index]=event();\n"+
		"           }\n"+
		"       }\n"+
		"       write=(write-found+DEFERRED_QUEUE_SIZE)%DEFERRED_QUEUE_SIZE;\n"+
		"       size=size-found;\n"+
		"       \n"+
		"   }\n"+
		"};\n"+
		"\n"+
		"struct queue_internal {\n"+
		"   event_int elements[INTERNAL_QUEUE_SIZE];\n"+
		"   int max_size;\n"+
		"   int size;\n"+
		"   int  read, write;\n"+
		"\n"+
		"   queue_internal () {\n"+
		"       read=write=size=0;\n"+
		"       max_size=INTERNAL_QUEUE_SIZE;\n"+
		"   }\n"+
		"   \n"+
		"    bool enqueue(event_int e) {\n"+
		"       if(size <INTERNAL_QUEUE_SIZE) { \n"+
		"           elements[write]=e;\n"+
		"           write=(write+1)%INTERNAL_QUEUE_SIZE;\n"+
		"           size++;\n"+
		"           return true;\n"+
		"       } else {\n"+
		"           cout <<\"Buffer Overflow: \"<< *this <<\"!!!\\n\";\n"+
		"           return false;       \n"+
		"       }\n"+
		"   }\n"+
		"   \n"+
		"    event_int dequeue() {\n"+
		"       if (size>0) {\n"+
		"           event_int e=elements[read];\n"+
		"           elements[read]=event_int();\n"+
		"           read=(read+1)%INTERNAL_QUEUE_SIZE;\n"+
		"           size--;\n"+
		"           return e;\n"+
		"       }\n"+
		"       return event_int();\n"+
		"   }\n"+
		"   \n"+
		"   bool isempty () {\n"+
		"       return size==0;\n"+
		"   }\n"+
		"   \n"+
		"   bool isfull() {\n"+
		"       return size==INTERNAL_QUEUE_SIZE;\n"+
		"   }\n"+
		"   \n"+
		"   void print() {\n"+
		"       for (int i=0;i<INTERNAL_QUEUE_SIZE;i++) cout << elements[i];\n"+
		"   }\n"+
		"   \n"+
		"    friend ostream& operator<< (ostream & s, const queue_internal & m) {\n"+
		"       s <<\"[\";\n"+
		"       for (int i=0;i<INTERNAL_QUEUE_SIZE;i++) {\n"+
		"           s << m.elements[i]<< ((i+1<INTERNAL_QUEUE_SIZE)?\",\":\"\");\n"+
		"       }\n"+
		"       s << \"|(read=\"<<m.read<<\",write=\"<<m.write<<\",size=\"<<m.size<<\")]\";\n"+
		"       return s;\n"+
		"   }\n"+
		"   bool contains (event_int t) {\n"+
		"       if (size==0) return false;\n"+
		"       for (int i=0;i<size;i++) {\n"+
		"           int index=(read+i)%INTERNAL_QUEUE_SIZE;\n"+
		"           if (elements[index]==t) return true;\n"+
		"       }\n"+
		"       return false;\n"+
		"   }\n"+
		"   \n"+
		"   void removeall(event_int t) {\n"+
		"       if (size==0) return ;\n"+
		"       int found=0;\n"+
		"       int index=read;\n"+
		"       bool fromfirst=true;\n"+
		"       \n"+
		"       for (int i=0;i<size;i++) {\n"+
		"       //while (elements[index]==t && size>0) {\n"+
		"           index=read;\n"+
		"           if (fromfirst && t==elements[index]) {\n"+
		"           elements[index]=event_int();\n"+
		"           index=(index+1)%INTERNAL_QUEUE_SIZE;\n"+
		"           read=(read+1)%INTERNAL_QUEUE_SIZE;\n"+
		"           size--;\n"+
		"           } else {\n"+
		"               fromfirst=false;\n"+
		"           }\n"+
		"           \n"+
		"       }\n"+
		"       for (int i=0;i<size;i++) {\n"+
		"       index=(read+i)%INTERNAL_QUEUE_SIZE;\n"+
		"           if (elements[index]==t) {\n"+
		"               elements[index]=event_int();\n"+
		"               found++;\n"+
		"           }\n"+
		"           else if (found>0) {\n"+
		"               elements[(index-found+INTERNAL_QUEUE_SIZE)%INTERNAL_QUEUE_SIZE]=elements[index];\n"+
		"               elements[index]=event_int();\n"+
		"           }\n"+
		"       }\n"+
		"       write=(write-found+INTERNAL_QUEUE_SIZE)%INTERNAL_QUEUE_SIZE;\n"+
		"       size=size-found;\n"+
		"       \n"+
		"   }\n"+
		"};\n"+
		"\n"+
		"\n"+
		"\n"+
		"#endif /*EVENTQUEUE_H_*/\n";
	}
	
	/* translation for actions and expressions */

	public static CSequence translateAction(UAction action, UContext context, ClassifierSymbolTable table) {
		// Uses a new ActionTranslator for each call; onConditional uses it for its branches, with
		// the same context and table.
		return new ActionTranslator(table, context).translate(action);
	}

	public static String translateExpression(UExpression expression, UContext context, ClassifierSymbolTable table) {
		// A new ExpressionTranslator is needed on every call because that visitor appends to one
		// builder and returns all it has built.
		return new ExpressionTranslator(table, context).translate(expression);
	}
	
	/*
	 * Utility
	 */
	
	static String syscDebug(String string) {
		// Delegates to SmileTranslator, so debug output from actions is formatted the same way as
		// in state machine code.
		return SmileTranslator.syscDebug(string);
	}
	

	
	/**
	 * Translates an action into a C++ statement sequence in the context of
	 * the given classifier symbol table.
	 */
	private static class ActionTranslator implements UAction.InContextVisitor<CSequence> {

		public static final boolean DEBUG = true;
		
		/**
		 * Passed unchanged to each ExpressionTranslator this visitor creates, so names resolve in
		 * the same context throughout one action.
		 */
		private UContext context;
		private ClassifierSymbolTable symbolTable;

		
		/**
		 * Takes the table before the context, the reverse of the static translateAction and
		 * translateExpression helpers.
		 */
		public  ActionTranslator(ClassifierSymbolTable symboltable,UContext context) {
			this.symbolTable= symboltable;
			this.context= context;
		}
		
		
		/**
		 * Translates the given action.
		 * @param action
		 * @return the sequence of statements translating the given action
		 */
		public CSequence translate(UAction action) {			
			// accept dispatches to one of the on-methods below; composite actions recurse through
			// here, keeping this visitor's context and table.
			return action.accept(this);

		}

		@Override
		public UContext getContext() {
			return context;
		}

		@Override
		public CSequence onSkip() {
			// An empty sequence, so a skipped half of a sequential action adds only the marker
			// comment.
			return new CSequence();
		}

		@Override
		public CSequence onChoice(UAction left, UAction right) {
			// A choice is resolved to its left alternative; the right one produces no code.
			return translate(left);
		}

		@Override
		public CSequence onParallel(UAction left, UAction right) {
			// The parallel action is rebuilt with UAction.par and its interleaving normal form is
			// translated through accept instead.
			return translate(UAction.par(left,right).getInterleavingNormalForm());
		}

		@Override
		public CSequence onSequential(UAction left, UAction right) {
			// The left half's sequence becomes the result and collects everything that follows.
			CSequence result = this.translate(left);
			// A marker comment is emitted between the two translated halves; a block comment, as a
			// block that follows is written on the same line.
			result.addBlockStatement(new CCode(" /* sequential */"));
			// The right half's statements are added one by one, so that the restart after a call
			// stays at the top of the sequence, where the SmileTranslator waits for its
			// acknowledgement.
			translate(right).getStatements().forEach(result::addBlockStatement);
			return result;
		}

		@Override
		public CSequence onConditional(UExpression expression, UAction thenAction, UAction elseAction) {
			// The condition and both branches are translated in this visitor's context and table,
			// each through a new translator.
			CSequence sequence = new CSequence();
			String conditionString = UMLTranslator.translateExpression(expression,context,symbolTable);
			CSequence thenSequence = UMLTranslator.translateAction(thenAction, context, symbolTable);
			CSequence elseSequence=null;
			// An else branch that is null or a skip is left out, giving an if without else; for a
			// condition x>0 the emitted condition reads (x>0).
			if(elseAction!=null && !elseAction.isSkip()) {
				elseSequence = UMLTranslator.translateAction(elseAction, context, symbolTable);
			}
			sequence.addBlockStatement(new CIfElse(conditionString,thenSequence.asStatement(),elseSequence!=null?elseSequence.asStatement():null));	
			return sequence;
		}

		@Override
		public CSequence onAssertion(UExpression expression) {
			// The assertion becomes a C++ assert statement over the translated expression, ending
			// in its own semicolon.
			CSequence result = new CSequence();
			StringBuilder assertion = new StringBuilder();
			assertion.append("assert(");
			assertion.append(new ExpressionTranslator(symbolTable, context).translate(expression));
			assertion.append(");");
			result.addBlockStatement(new CCode(assertion.toString()));
			return result;
		}

		@Override
		public CSequence onSelfInvocation(UBehavioural behaviour, List<UExpression> parms) {
			// On a self invocation, the sender field is set to the generated sc_id.
			return createBehaviouralCall("sc_id", behaviour, parms);
		}

		@Override
		public CSequence onInvocation(UStatual base, UBehavioural behaviour, List<UExpression> parms) {
			// The translated base, such as an object id from the symbol table, is the value
			// written into sc_tmp_ev.sender.
			return createBehaviouralCall(translateStatual(base), behaviour, parms);
		}
		
		/**
		 * Sends the invocation as an event on the outgoing queue instead of a direct call; the
		 * event code sits in its own CBlock, apart from the restart that may follow.
		 */
		private CSequence createBehaviouralCall(String sender, UBehavioural behaviour, List<UExpression> parms) {
			CSequence result = new CSequence();			
			// The signal id is looked up in the owner's table, not the caller's, since each owning
			// class registers its own behaviourals.
			ClassifierSymbolTable ownerSymbolTable = symbolTable.getClassifierSymbolTable(behaviour.getOwner());
			CBlock block = new CBlock();
			// A reception is sent as a SIGNAL event; any other behavioural is sent as a CALL.
			if(behaviour instanceof UReception) {
				block.addBlockStatement(new CCode("event sc_tmp_ev = (event("+ownerSymbolTable.getSignalID(behaviour)+", event::SIGNAL));"));
			}else {
				block.addBlockStatement(new CCode("event sc_tmp_ev = (event("+ownerSymbolTable.getSignalID(behaviour)+", event::CALL));"));				
			}
			block.addBlockStatement(new CCode("sc_tmp_ev.sender = "+sender+";"));
			// Arguments fill parm[0], parm[1] and so on in order; getEventQueue sizes that array
			// by the largest parameter count of any behavioural.
			for(int i=0; i < parms.size(); i++) {
				UExpression expression = parms.get(i);
				block.addBlockStatement(new CCode("sc_tmp_ev.parm["+i+"] = "+translateExpression(expression)+";"));
			}
			block.addBlockStatement(new CCode("outgoing.enqueue(sc_tmp_ev);"));

			result.addBlockStatement(block);
			// Only operations get a restart and a debug line after sending; a reception's event is
			// sent with no restart after it.
			if(behaviour instanceof UOperation) {
				result.addBlockStatement(new SCRestart());
				// The debug text is the class name followed directly by acknowledged!, with no
				// space between them.
				result.addBlockStatement(new CCode(syscDebug((symbolTable.getClassifier().getName()+"acknowledged!"))));
			}
			return result;
		}

		@Override
		public CSequence onArrayInvocation(UAttribute base, UExpression index, UBehavioural behaviour,
				List<UExpression> parms) {
			// Unlike the other invocations this emits a direct C++ method call on the array
			// element, with no event: base[index] then the method name, the parameter tuple and a
			// semicolon.
			CSequence result = new CSequence();
			StringBuilder call = new StringBuilder();
			call.append(translateStatual(base)+"["+translateExpression(index)+"].");
			call.append(translateBehaviouralCall(behaviour, parms));
			result.addBlockStatement(new CCode(call.toString()));
			return result;
		}

		@Override
		public CSequence onAssignment(UAttribute target, UExpression valueExpression) {
			CSequence result = new CSequence();
			// Produces one statement such as x = (y+1); with the target named as onStatual names
			// it.
			result.addBlockStatement(new CCode(translateStatual(target) + " = " + translateExpression(valueExpression)+";"));
			return result;
		}

		@Override
		public CSequence onArrayAssignment(UAttribute base, UExpression index, UExpression value) {
			CSequence result = new CSequence();
			result.addBlockStatement(new CCode(translateStatual(base)+"["+translateExpression(index)+"] = "+translateExpression(value) + ";"));
			return result;
		}

		@Override
		public CSequence onPost(UAttribute target, UAction.PostKind kind) {
			CSequence result = new CSequence();
			// DEC becomes a postfix decrement, and any other kind becomes an increment.
			result.addBlockStatement(new CCode(translateStatual(target) + (kind==UAction.PostKind.DEC ? "--;" : "++;")));
			return result;
		}

		@Override
		public CSequence onArrayPost(UAttribute target, UExpression index, UAction.PostKind kind) {
			CSequence result = new CSequence();
			// Same as onPost, but on the indexed element, e.g. a[i]++;.
			result.addBlockStatement(new CCode(translateStatual(target)+"["+translateExpression(index)+"]" + (kind==UAction.PostKind.DEC ? "--;" : "++;")));
			return result;
		}
		
		
		/*
		 * Utility
		 * 
		 */
		
		private String translateExpression(UExpression e) {
			// A new translator per expression, since one translator's builder would collect the
			// text of every expression given to it.
			return new ExpressionTranslator(symbolTable, context).translate(e);
		}
		
		private String translateStatual(UStatual statual) {
			// A statual is not dispatched through accept; onStatual is called directly and the
			// builder is read back.
			ExpressionTranslator translator= new ExpressionTranslator(symbolTable, context);
			translator.onStatual(statual);
			return translator.getResult();	
		}
		
		
		private String translateBehaviouralCall(UBehavioural behaviour, List<UExpression> parms) {
			StringBuilder result = new StringBuilder();
			// The method name comes from this class's table, even though onArrayInvocation's base
			// may hold objects of another class.
			result.append(symbolTable.getMethodName(behaviour));
			result.append(Formatter.tuple(parms, parm -> translateExpression(parm)));
			result.append(";");
			return result.toString();
		}
	}

	

	/**
	 * Translation of an expression to an C++ String
	 * 
	 *
	 */
	private static class ExpressionTranslator implements UExpression.InContextVisitor<@Nullable Void> {

		/**
		 * Together with context, used to name attributes, parameters and objects in onStatual.
		 */
		private ClassifierSymbolTable symboltable;
		private UContext context;
		/**
		 * Accumulates the whole translation; each on-method appends to it, so one instance serves
		 * exactly one expression.
		 */
		private StringBuilder resultBuilder;

		
		public ExpressionTranslator(ClassifierSymbolTable symboltable, UContext context) {
			resultBuilder=new StringBuilder();
			this.symboltable= symboltable;
			this.context= context;
		}
		
		public String getResult() {
			// Returns everything appended so far, and does not clear the builder.
			return resultBuilder.toString();
		}
		
		/**
		 * Translates the given expression
		 * @param expression
		 * @return the text translated so far by this translator
		 */
		private String translate(UExpression expression) {
			// Nested calls from the on-methods append into the same builder, and their return
			// values are ignored.
			expression.accept(this);
			return resultBuilder.toString();
		}

		@Override
		public UContext getContext() {
			return context;
		}

		@Override
		public @Nullable Void onBooleanConstant(boolean value) {
			// Emits the C++ literals true and false.
			if (value)
				resultBuilder.append("true");
			else
				resultBuilder.append("false");
			return null;
		}

		@Override
		public @Nullable Void onIntegerConstant(int value) {
			// Appended in decimal; a negative constant appears with its minus sign and no
			// parentheses, e.g. -3.
			resultBuilder.append(value);
			return null;
		}

		@Override
		public @Nullable Void onStringConstant(String value) {
			// The value is wrapped in double quotes exactly as given.
			resultBuilder.append("\"" + value + "\"");
			return null;
		}

		@Override
		public @Nullable Void onNull() {
			// Emits the NULL macro.
			resultBuilder.append("NULL");
			return null;
		}

		@Override
		public @Nullable Void onThis() {
			// Appends nothing, so a this-reference contributes no text to the expression.
			resultBuilder.append("");
			return null;
		}

		@Override
		public @Nullable Void onStatual(UStatual statual) {
			// Attributes use their name from the symbol table; parameters are read from the
			// current event, e.g. current.parm[1]; objects are referred to by their ids.
			statual.cases(attribute -> resultBuilder.append(symboltable.getAttributeName(attribute)), parameter -> {
				// Parameters are read by their id from the event being handled; this handler is a
				// block, so it returns the builder as the others do.
				resultBuilder.append("current.parm["+symboltable.getParameterID(parameter)+"]");
				return resultBuilder;}, object-> resultBuilder.append(symboltable.getObjectID(object)));
			return null;
		}

		@Override
		public @Nullable Void onArray(UAttribute target, UExpression indexExpression) {
			// The target is named through onStatual, and the index is translated into the same
			// builder, e.g. a[(i+1)].
			onStatual(target);
			resultBuilder.append("[");
			translate(indexExpression);
			resultBuilder.append("]");
			return null;
		}

		@Override
		public @Nullable Void onConditional(UExpression condition, UExpression thenExpression,
				UExpression elseExpression) {
			// Every part is parenthesised, e.g. ((c) ? x : y), so precedence in the surrounding
			// C++ cannot regroup it.
			resultBuilder.append("((");
			translate(condition);
			resultBuilder.append(") ? ");
			translate(thenExpression);
			resultBuilder.append(" : ");
			translate(elseExpression);
			resultBuilder.append(")");
			return null;
		}

		@Override
		public @Nullable Void onUnary(UOperator operator, UExpression right) {
			// Writes an opening parenthesis, the operator's name, the operand and a closing
			// parenthesis, so the operator binds only to this operand.
			resultBuilder.append("(");
			resultBuilder.append(operator.getName());
			translate(right);
			resultBuilder.append(")");
			return null;
		}

		@Override
		public @Nullable Void onArithmetical(UExpression left, UOperator operator, UExpression right) {
			// Fully parenthesised, so nested operators keep the model's grouping: a left operand
			// that is itself a sum is emitted in its own parentheses.
			resultBuilder.append("(");
			translate(left);
			resultBuilder.append(operator.getName());
			translate(right);
			resultBuilder.append(")");
			return null;
		}

		@Override
		public @Nullable Void onRelational(UExpression left, UOperator operator, UExpression right) {
			// Same form as onArithmetical: left, operator name, right, all in one pair of
			// parentheses.
			resultBuilder.append("(");
			translate(left);
			resultBuilder.append(operator.getName());
			translate(right);
			resultBuilder.append(")");
			return null;

		}

		@Override
		public @Nullable Void onJunctional(UExpression left, UOperator operator, UExpression right) {
			// Same form as onArithmetical, using the junction operator's name, e.g. ((a>0)&&(b>0))
			// if its name is &&.
			resultBuilder.append("(");
			translate(left);
			resultBuilder.append(operator.getName());
			translate(right);
			resultBuilder.append(")");
			return null;
		}
	}
}
