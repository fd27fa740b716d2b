/*
 * Builds labelled trees whose nodes are leaves, AND nodes or OR nodes, where inner nodes carry a
 * label too. Trees are assembled bottom-up through the three static factories. They are then
 * inspected with the kind tests and getters, or processed by handing a Visitor to accept, which
 * calls back for the root only. A visitor that needs the whole tree calls accept again on the
 * sub-trees it receives. toString prints one node per line, with children indented under their
 * parent.
 */
package util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class AndOrTree<@NonNull T> {

   private Kind kind;
   private T label;
   /**
    * Stays empty for leaves; the factories copy the caller's elements into this list, so later
    * changes to the caller's list do not reach the tree.
    */
   private List<AndOrTree<T>> subTrees = new ArrayList<>();
   
   enum Kind {
      LEAF, AND, OR
   }

   protected AndOrTree(Kind kind, T label) {
      this.kind = kind;
      this.label = label;
   }
   
   public static <@NonNull T> AndOrTree<T> leaf(T label) {
      return new AndOrTree<>(Kind.LEAF, label);
   }

   public static <@NonNull T> AndOrTree<T> and(T label, List<AndOrTree<T>> subtrees) {
      AndOrTree<T> tree = new AndOrTree<>(Kind.AND, label);
      tree.subTrees.addAll(subtrees);
      return tree;
   }

   public static <@NonNull T> AndOrTree<T> or(T label, List<AndOrTree<T>> subtrees) {
      AndOrTree<T> tree = new AndOrTree<>(Kind.OR, label);
      tree.subTrees.addAll(subtrees);
      return tree;
   }
   
   public boolean isLeaf() {
      return kind == Kind.LEAF;
   }

   public boolean isAnd() {
      return kind == Kind.AND;
   }
   
   public boolean isOr() {
      return kind == Kind.OR;
   }
   
   public T getLabel() {
      return this.label;
   }
   
   /**
    * Returns the live list, so changes made through it alter this tree.
    */
   public List<AndOrTree<T>> getSubTrees() {
      return this.subTrees;
   }
   
   public static interface Visitor<@NonNull T, U> {
      public U onLeaf(T label);
      public U onAnd(T label, List<AndOrTree<@NonNull T>> subtrees);
      public U onOr(T label, List<AndOrTree<@NonNull T>> subtrees);
   }
   
   /**
    * Dispatches one level only: an AND root calls onAnd with its own sub-tree list and never
    * visits the children itself.
    */
   public <U> U accept(Visitor<T,U> visitor) {
      switch (this.kind) {
      case LEAF:
         return visitor.onLeaf(this.label);
      case AND:
         return visitor.onAnd(this.label, this.subTrees);
      case OR:
         return visitor.onOr(this.label, this.subTrees);
      default:
         throw new IllegalStateException("Unknown state tree kind.");
      }
   }
   
   private String toString(String indent) {
      StringBuilder builder = new StringBuilder();
      builder.append(indent);

      switch(this.kind) {
      case LEAF: builder.append("LEAF "); break;
      case AND: builder.append("AND "); break;
      case OR: builder.append("OR "); break;
      default: break;
      }

      builder.append("(label = ");
      builder.append(label);
      builder.append(")\n");

      // Each level adds two spaces, so an AND node a with one leaf b prints AND (label = a) and
      // then LEAF (label = b) indented by two spaces.
      for(AndOrTree<T> tree : subTrees)
         builder.append(tree.toString(indent + "  "));

      return builder.toString();
   }

   @Override
   public String toString() {
      return toString("");
   }

}
