/*
 * Models one system snapshot: an optional network state plus one state per object, each created
 * lazily on first request and given this snapshot as its owner. Lookups therefore add content, and
 * that content is what equals and hashCode compare. getDifferingObjectStates compares two
 * snapshots object by object. declaration and toString render the snapshot as text.
 */
package uml.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UObject;

public class USystemState {

	/**
	 * Stays null until getNetworkState is first called. While null, declaration omits the network
	 * block, and equals treats this snapshot as different from one whose network state was
	 * created.
	 */
	private @Nullable UNetworkState		uNetworkState	= null;

	/**
	 * HashMap, so the order in which declaration and toString list objects is unspecified.
	 */
	private @NonNull Map<@NonNull UObject, @NonNull UObjectState>	uObjectStates	= new HashMap<>();

	public USystemState() {}

	public @NonNull UNetworkState getNetworkState() {
		if (uNetworkState == null) {
			uNetworkState = new UNetworkState(this);
		}
		// The field was just set if it was null; requireNonNull only satisfies the null analysis
		// on a field read.
		return Objects.requireNonNull(uNetworkState);
	}

	/**
	 * Returns the cached state or creates and stores a new one. Even a read can add an entry,
	 * which changes equals and hashCode of this snapshot.
	 */
	@NonNullByDefault
	public UObjectState getObjectState(UObject uObject) {
		UObjectState uObjectState = uObjectStates.get(uObject);
		if (uObjectState != null) {
			return uObjectState;
		}
		uObjectState = new UObjectState(this, uObject);
		uObjectStates.put(uObject, uObjectState);
		return uObjectState;
	}

	/**
	 * Only objects known to this snapshot are checked, so objects present only in other are never
	 * reported. The lookup on other creates entries there for objects it lacks. Lookups on this
	 * only hit existing keys, so the key set is not modified while it is iterated.
	 */
	public @NonNull List<@NonNull UObjectState> getDifferingObjectStates(@NonNull USystemState other) {
		List<@NonNull UObjectState> differingObjectStates = new ArrayList<>();
		for (UObject uObject : uObjectStates.keySet()) {
			if (!getObjectState(uObject).equals(other.getObjectState(uObject))) {
				differingObjectStates.add(getObjectState(uObject));
			}
		}
		return differingObjectStates;
	}

	@NonNullByDefault
	public String declaration(String indent) {
		StringBuilder ret = new StringBuilder();
		// Empty before the first object and "\n" after it, so object blocks are separated by one
		// blank line without a leading one.
		String prefix = "";
		ret.append(indent);
		ret.append("system {\n");
		if (uNetworkState != null) {
			ret.append(uNetworkState.declaration(indent + "  "));
			ret.append("\n\n");
		}
		for (UObject object : uObjectStates.keySet()) {
			ret.append(prefix);
			ret.append(Objects.requireNonNull(uObjectStates.get(object)).declaration(indent + "  "));
			ret.append("\n");
			prefix = "\n";
		}
		ret.append(indent);
		ret.append("}");
		return ret.toString();
	}

	@NonNullByDefault
	public String declaration() {
		return declaration("");
	}

	@Override
	public int hashCode() {
		return Objects.hash(uObjectStates, uNetworkState);
	}

	@Override
	@NonNullByDefault
	public boolean equals(@Nullable Object other) {
		if (other == null) return false;
		try {
			// A non-USystemState argument fails the cast and yields false through the catch.
			USystemState otherSystemState = (USystemState) other;
			return Objects.equals(uObjectStates, otherSystemState.uObjectStates)
					&& Objects.equals(uNetworkState, otherSystemState.uNetworkState);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	@NonNullByDefault
	public String toString() {
		StringBuilder ret = new StringBuilder();
		String separator = "";
		ret.append("SystemState [networkState = ");
		ret.append(uNetworkState);
		ret.append(", objectStates = [");
		for (UObject uObject : uObjectStates.keySet()) {
			ret.append(separator);
			ret.append(uObjectStates.get(uObject));
			separator = ", ";
		}
		ret.append("]]");
		return ret.toString();
	}

}
