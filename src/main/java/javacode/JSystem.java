/*
 * Gathers classes in a hash set, so adding an equal class twice keeps one entry, as judged by
 * JClass's equals. getJClasses returns the set itself, not a copy.
 */
package javacode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class JSystem {
  private Set<@NonNull JClass> classes;
  
  public JSystem() {
    this.classes= new HashSet<>();
  }
  
  public void addClass(JClass clazz) {
    classes.add(clazz);
  }
  
  public Collection<@NonNull JClass> getJClasses(){
    return this.classes;
  }
  
  
  
}
