/*
 * Wraps java.util.BitSet with a logical size that bounds value, toString and leastUnused, and
 * converts between bits and a non-negative int with bit 0 as the least significant. The copy
 * constructor goes through value, so it rebuilds the bits from their int form.
 */
package util;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A custom bit set. Bits its index 0 is the right-most. 
 *
 */
@NonNullByDefault
public class BitSet {

   private java.util.BitSet bitSet;
   private int size;

   public BitSet() {
      this.bitSet = new java.util.BitSet();
      // The no-argument form takes its size from the backing set's capacity in bits.
      this.size = this.bitSet.size();
   }

   public BitSet(BitSet bitSet) {
      this(bitSet.size, bitSet.value());
   }

   public BitSet(int size) {
      this.bitSet = new java.util.BitSet(size);
      this.size = size;
   }

   public BitSet(int size, int value) {
      this.bitSet = new java.util.BitSet(size);
      this.size = size;
      int i = 0;
      // Peels off binary digits lowest first, so a value of zero or less sets no bits; for
      // example, 6 sets bits 1 and 2.
      while(value > 0) {
         if(value % 2 == 1)
            this.bitSet.set(i);
         value /= 2;
         i++;
      }
   }

   public boolean get(int i) {
      return this.bitSet.get(i);
   }
   
   public void set(int i) {
      this.bitSet.set(i);
   }

   public void clear(int i) {
      this.bitSet.clear(i);
   }
   
   /**
    * Returns the lowest clear index below size, or size when all are set; with bits 0 and 1 set
    * and size 4 it returns 2.
    */
   public int leastUnused() {
      for(int i = 0; i < size; i++)
         if(!bitSet.get(i))
            return i;
      return size;
   }

   public int value() {
      int result = 0;
      for(int i = size - 1; i >= 0; i--) {
         if(bitSet.get(i))
            result += (1 << i);
      }
      return result;
   }
   
   @Override
   public int hashCode() {
      return java.util.Objects.hash(this.bitSet);
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if(other == null) return false;
      try {
         BitSet o = (BitSet)other;
         return this.size == o.size && java.util.Objects.equals(this.bitSet, o.bitSet);
      } catch(ClassCastException e) {
         return false;
      }
   }
   
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      for(int i = size - 1; i >= 0; i--)
         builder.append(bitSet.get(i) ? "1" : "0");
      return builder.toString();
   }
}
