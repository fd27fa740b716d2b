package util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class Maps {

   /* ================= General purpose map functions ================ */

   public static <T, U> Map<T, Set<U>> update(Map<T, Set<U>> map, T key, U value) {
      Set<U> set = map.get(key);
      if(set == null) set = new HashSet<>();
      set.add(value);
      map.put(key, set);
      return map;
   }

   /**
    * Combines the given maps by unifying common keys. For keys occurring in only one
    * map, the map value is taken. For keys that occur in both maps, the values are
    * combined using the given function.
    *
    * @return a combined map.
    */
   public static <T, U> Map<T, U> combine(Map<T, U> leftMap, Map<T, U> rightMap, BiFunction<U, U, U> combine) {
      Map<T, U> result = new HashMap<>(leftMap);
      for(Map.Entry<T, U> rightEntry : rightMap.entrySet()) {
         T key = rightEntry.getKey();
         @Nullable
         U leftValue = leftMap.get(key);
         U rightValue = rightEntry.getValue();
         // A key mapped to null on the left also takes the right value. For example, {a=1} and
         // {a=2,b=3} with + give {a=3,b=3}.
         if(leftValue == null)
            result.put(key, rightValue);
         else
            result.put(key, combine.apply(leftValue, rightValue));
      }
      return result;
   }
}
