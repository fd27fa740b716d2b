/*
 * Models one observed message in a test case: an occurrence or a dispatch from a sender, or from
 * the tester when the sender is null, naming a behavioural of the receiver's class with argument
 * expressions. Instances come only from the occ and disp factories. getType types each argument,
 * then looks the behavioural up in the receiver's class through the context. accept repeats that
 * lookup and hands the resolved behavioural to one of four visitor callbacks. declaration gives
 * the text form, which toString also returns.
 */
package uml.testcase;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UBehavioural;
import uml.UContext;
import uml.UDescriptor;
import uml.UElement;
import uml.UExpression;
import uml.UObject;
import uml.UType;

import util.Formatter;
import util.Identifier;
import util.Objects;

/**
 * Representation of an observable (type)
 */
@NonNullByDefault
public class UObservable extends UElement {

  /**
   * The kind picks the keyword printed by declaration and, together with whether a sender is
   * present, the visitor callback in accept.
   */
  enum Kind {
    OCC,
    DISP
  }

  private final Kind kind;

  /**
   * Null stands for the tester: declaration prints "tester" in its place and accept calls the
   * onTester callbacks.
   */
  private final @Nullable UObject sender;

  private final Identifier behaviouralId;
  /**
   * The constructor adds the caller's expressions into this new list, so adding to or removing
   * from the caller's list later does not change the observable.
   */
  private final List<UExpression> arguments = new ArrayList<>();

  private final UObject receiver;

  private UObservable(Kind kind, @Nullable UObject sender,
      Identifier behaviouralId, List<UExpression> expressions,
      UObject receiver) {
    super("");
    this.kind = kind;
    this.sender = sender;
    this.behaviouralId = behaviouralId;
    this.arguments.addAll(expressions);
    this.receiver = receiver;
  }

  public static UObservable occ(@Nullable UObject sender,
      Identifier behaviouralId, List<UExpression> arguments,
      UObject receiver) {
    return new UObservable(Kind.OCC, sender, behaviouralId, arguments, receiver);
  }

  public static UObservable disp(@Nullable UObject sender,
      Identifier behaviouralId, List<UExpression> arguments,
      UObject receiver) {
    return new UObservable(Kind.DISP, sender, behaviouralId, arguments, receiver);
  }

  /**
   * Returns the first argument error, prefixed with this observable's text. Otherwise it returns
   * an error if no behavioural matches the receiver's class, identifier and argument types, or the
   * behavioural's own type if that is an error. In every other case it returns the context's void
   * type.
   */
  public UType getType(UContext context) {
    List<UType> types = new ArrayList<>();
    for (UExpression expression : arguments) {
      UType type = expression.getType(context);
      if (type.isError()) return UType
          .error("In observable " + Formatter.quoted(toString()) + ": " + type
              .getErrorMessage());
      types.add(type);
    }
    // The context's void type is passed as the last lookup argument; accept makes the same call,
    // so both resolve the same behavioural for the same context.
    UBehavioural behavioural =
        context.getBehavioural(receiver.getC1ass(), behaviouralId, types,
            context.getVoidType());
    if (behavioural == null) return UType.error(
        "no matching behavioural element found for "
            + Formatter.quoted(UDescriptor
                .behavioural(receiver.getC1ass(), behaviouralId, types))
            + " in context "
            + Formatter.quoted(context.description()));
    UType type = behavioural.getType();
    if (type.isError()) return type;
    return context.getVoidType();
  }

  /**
   * Argument errors are not checked here and the lookup result goes straight into requireNonNull,
   * so call this only after getType has succeeded with the visitor's context.
   */
  public <T> T accept(InContextVisitor<T> visitor) {
    List<UType> types = new ArrayList<>();
    for (UExpression expression : arguments) {
      types.add(expression.getType(visitor.getContext()));
    }
    // Copying the field into a local lets the null checks in the switch narrow its type for the
    // onOcc and onDisp calls.
    UObject sender = this.sender;
    UBehavioural behavioural = Objects.requireNonNull(
        visitor.getContext().getBehavioural(receiver.getC1ass(), behaviouralId,
            types, visitor.getContext().getVoidType()));
    // For example, a DISP with sender a calls onDisp(a, ...), while an OCC with a null sender
    // calls onTesterOcc.
    switch (kind) {
    case OCC:
      if (sender == null) return visitor.onTesterOcc(behavioural, arguments,
          receiver);
      else return visitor.onOcc(sender, behavioural, arguments, receiver);
    case DISP:
      if (sender == null) return visitor.onTesterDisp(behavioural, arguments,
          receiver);
      else return visitor.onDisp(sender, behavioural, arguments, receiver);
    default:
      throw new IllegalStateException("Unknown observable kind.");
    }
  }

  /**
   * For a dispatch from a to b of m with two arguments this yields "disp(a, m(x, y), b)"; the
   * arguments are joined by Formatter.separated with ", ".
   */
  public String declaration() {
    StringBuilder builder = new StringBuilder();
    switch (kind) {
    case OCC:
      builder.append("occ(");
      break;
    case DISP:
      builder.append("disp(");
      break;
    default:
      break;
    }
    builder.append(sender != null ? sender.getName() : "tester");
    builder.append(", ");
    builder.append(behaviouralId.toString());
    builder.append("(");
    builder.append(Formatter.separated(arguments, ", "));
    builder.append("), ");
    builder.append(receiver.getName());
    builder.append(")");
    return builder.toString();
  }

  @Override
  public int hashCode() {
    // kind is not hashed but equals compares it, so an occ and a disp with the same fields share a
    // hash yet are unequal.
    return java.util.Objects.hash(sender, receiver, behaviouralId, arguments);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // An object of another class fails the cast and ends in the catch, which returns false.
    if (o == null) return false;
    try {
      UObservable observable = (UObservable) o;
      return kind == observable.kind
          && java.util.Objects.equals(sender, observable.sender)
          && java.util.Objects.equals(receiver, observable.receiver)
          && java.util.Objects.equals(behaviouralId, observable.behaviouralId)
          && java.util.Objects.equals(arguments, observable.arguments);
    } catch (ClassCastException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    return declaration();
  }

  /**
   * The visitor supplies the context used to resolve the behavioural, and each callback receives
   * that resolved behavioural instead of the raw identifier.
   */
  public interface InContextVisitor<T> {
    UContext getContext();

    T onTesterOcc(UBehavioural behavioural, List<UExpression> arguments,
        UObject receiver);

    T onTesterDisp(UBehavioural behavioural, List<UExpression> arguments,
        UObject receiver);

    T onOcc(UObject sender, UBehavioural behavioural,
        List<UExpression> arguments, UObject receiver);

    T onDisp(UObject sender, UBehavioural behavioural,
        List<UExpression> arguments, UObject receiver);
  }
}
