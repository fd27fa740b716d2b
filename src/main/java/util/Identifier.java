/*
 * Holds a dotted name as an ordered list of parts, built only through static factories that each
 * create a fresh list, so combining identifiers leaves the inputs unchanged. Equality, hashing and
 * matches all compare the parts in order, and toString joins them with dots.
 */
package util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A qualified identifier.
 *
 */
@NonNullByDefault
public class Identifier {

   private List<@NonNull String> identifiers;

   private Identifier() {
      this.identifiers = new ArrayList<>();
   }

   /**
    * Has no parts and prints as an empty string.
    */
   public static Identifier empty() {
      return new Identifier();
   }
   
   public static Identifier id(String name) {
      Identifier identifier = new Identifier();
      identifier.identifiers.add(name);
      return identifier;
   }

   public static Identifier id(Identifier prefix, String name) {
      Identifier identifier = new Identifier();
      identifier.identifiers.addAll(prefix.identifiers);
      identifier.identifiers.add(name);
      return identifier;
   }

   /**
    * Concatenates the parts, so a.b combined with c gives a.b.c.
    */
   public static Identifier id(Identifier prefix, Identifier suffix) {
      Identifier identifier = new Identifier();
      identifier.identifiers.addAll(prefix.identifiers);
      identifier.identifiers.addAll(suffix.identifiers);
      return identifier;
   }

   /**
    * Compares part by part, with the same outcome as equals for a non-null identifier; null gives
    * false.
    */
   public boolean matches(@Nullable Identifier id) {
      if(id == null) return false;
      if(identifiers.size() != id.identifiers.size())
         return false;
      for(int i = 0; i < identifiers.size(); i++)
         if(!identifiers.get(i).equals(id.identifiers.get(i)))
            return false;
      return true;
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hash(identifiers);
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if(other == null) return false;
      try {
         // Anything that is not an Identifier fails the cast and gives false.
         Identifier o = (Identifier)other;
         return java.util.Objects.equals(this.identifiers, o.identifiers);
      } catch(ClassCastException e) {
         return false;
      }
   }

   @Override
   public String toString() {
      return Formatter.separated(this.identifiers, ".");
   }

}
