/*
 * Holds the Java-side symbols that all classes generated for one collaboration share. It hands out
 * one ClassifierSymbolTable per UClass, built on first request and cached, and names the extra
 * public class made for the collaboration itself.
 */
package translation.uml2java;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javacode.JClass;

import org.eclipse.jdt.annotation.NonNullByDefault;

import control.Properties;

import uml.UClass;
import uml.UCollaboration;
import uml.UModel;

import util.Strings;

/**
 * Symbol table of the Java code of a collaboration: the classes, each with its own symbol table,
 * and the class holding the main method. All generated classes lie in the default package, beside
 * the event queue runtime class.
 */
@NonNullByDefault
public class ModelSymbolTable {
	/** The runtime class of the objects' event queues (EventQueue.java, shipped as a resource). */
	static final String EVENTQUEUE = "EventQueue";

	private UCollaboration collaboration;
	/**
	 * One table per UClass, filled by getClassifierSymbolTable; each table gets this object, so it
	 * can reach the model and properties.
	 */
	private Map<UClass, ClassifierSymbolTable> classifierSymbolTables = new HashMap<>();

	public ModelSymbolTable(UCollaboration collaboration) {
		this.collaboration = collaboration;
	}

	public UModel getModel() {
		return collaboration.getModel();
	}

	public Properties getProperties() {
		return collaboration.getProperties();
	}

	/**
	 * The package of the generated classes: the default one.
	 */
	String getPackageName() {
		return "";
	}

	/**
	 * The symbol table of a class, created on the first request.
	 */
	public ClassifierSymbolTable getClassifierSymbolTable(UClass uClass) {
		ClassifierSymbolTable symbolTable = classifierSymbolTables.get(uClass);
		if (symbolTable == null) {
			symbolTable = new ClassifierSymbolTable(uClass, this);
			classifierSymbolTables.put(uClass, symbolTable);
		}
		return symbolTable;
	}

	/**
	 * A new class for the collaboration, named after it (capitalised) and unique against the
	 * model's classes and the runtime class.
	 */
	public JClass getJClass(UCollaboration collaboration) {
		Set<String> names = new HashSet<>();
		names.add(EVENTQUEUE);
		getModel().getClasses().forEach(uClass -> names.add(uClass.getName()));
		// Characters that are not word characters become underscores before capitalising, so a
		// collaboration named my-system gives the base my_system.
		String name = Strings.capitalise(collaboration.getName().replaceAll("\\W", "_"));
		String unique = name;
		// Numbers from 1 are appended until the name is free: a base EventQueue becomes
		// EventQueue1. The chosen name is not recorded, so repeated calls give the same result.
		for (int i = 1; names.contains(unique); i++) {
			unique = name + i;
		}
		return new JClass(getPackageName(), unique, "public");
	}
}
