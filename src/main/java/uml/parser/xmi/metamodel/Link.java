package uml.parser.xmi.metamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A link is a conceptual entity that references a list of two or more objects, indicating that
 * these objects are related to one another in some manner and an instance of an association unique.
 * An object can appear more than once within the tuple, indicating that the object is linked to
 * itself
 */
public class Link extends Element {

   private Model model;
   private Association association;
   /**
    * A list, so ends keep their insertion order. getOppositeLinkEnd relies on that order.
    */
   private List<LinkEnd> linkEnds = new ArrayList<>();

   private Set<Stimulus> stimuli = new LinkedHashSet<>();

   /**
    * Create a new Link
    */
   public Link(String name, Association association) {
      super(name);
      this.association = association;
   }

   // Getters and setters
   public Association getAssociation() {
      return this.association;
   }

   public void setAssociation(Association association) {
      this.association = association;
   }

   public void setModel(Model model) {
      // This method and Model.addLink call each other. The equality check here and the contains
      // check below stop the recursion once both sides agree. The old model lets go of the link
      // first; a null model only detaches it.
      if (getModel() == null || !getModel().equals(model)) {
         if (getModel() != null) {
            getModel().removeLink(this);
         }
         this.model = model;
         if (model != null && !model.getLinks().contains(this)) {
            model.addLink(this);
         }
      }
   }

   public Model getModel() {
      return this.model;
   }

   public LinkEnd createLinkEnd(String name, Object object) {
      LinkEnd end = new LinkEnd(name, object, this);
      addLinkEnd(end);
      return end;
   }

   public void addLinkEnd(LinkEnd end) {
      // Duplicates are ignored. LinkEnd.setLink returns at once when the end already points to
      // this link, so the two calls do not loop.
      if (!getLinkEnds().contains(end)) {
         this.linkEnds.add(end);
         end.setLink(this);
      }
   }

   public List<LinkEnd> getLinkEnds() {
      return this.linkEnds;
   }

   /**
    * Returns the first end in list order that is not equal to the given one. With two ends this is
    * the other end; with an empty list, or only the given end, it is null.
    */
   public LinkEnd getOppositeLinkEnd(LinkEnd end) {
      for (LinkEnd _end : getLinkEnds()) {
         if (!_end.equals(end)) {
            return _end;
         }
      }
      return null;
   }

   public Stimulus createStimulus(String name, Object sender, Object receiver) {
      // The stimulus is built with this link, and addStimulus only stores it, skipping duplicates.
      Stimulus stimulus = new Stimulus(name, sender, receiver, this);
      addStimulus(stimulus);
      return stimulus;
   }

   public void addStimulus(Stimulus stimulus) {
      if (!getStimuli().contains(stimulus)) {
         this.stimuli.add(stimulus);
      }
   }

   public Set<Stimulus> getStimuli() {
      return this.stimuli;
   }


   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Link [name = ");
      sb.append(getName());
      sb.append(", association = ");
      // With no association, nothing follows "association = ".
      if (getAssociation() != null) {
         sb.append(getAssociation().getName());
      }
      sb.append(", #linkEnds = ");
      sb.append(getLinkEnds().size());
      sb.append("]");
      return sb.toString();
   }


}
