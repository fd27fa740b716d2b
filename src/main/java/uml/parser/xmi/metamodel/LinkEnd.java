package uml.parser.xmi.metamodel;

/**
 * Each end of a link connects to a particular instance. It represents a participation of an object
 * in a link. A link end may refer to the association end it corresponds to.
 *
 */
public class LinkEnd extends Element {

   /**
    * Object is this package's metamodel Object.
    */
   private Object instance;
   private Link link;

   /**
    * Optional; set separately through setAssociationEnd.
    */
   private AssociationEnd associationEnd;

   /**
    * Create a new link end belonging to an instance and a link
    */
   public LinkEnd(String name, Object instance, Link link) {
      super(name);
      this.instance = instance;
      this.link = link;
   }

   // Getters and setters
   public Object getInstance() {
      return this.instance;
   }

   public void setLink(Link link) {
      // Skips the update when already on this link, which ends the mutual call with
      // Link.addLinkEnd.
      if (getLink() == null || !getLink().equals(link)) {
         this.link = link;
         link.addLinkEnd(this);
      }
   }

   public Link getLink() {
      return this.link;
   }

   public LinkEnd getOppositeLinkEnd() {
      // Requires a link. With more than two ends, this gives the first other end in the link's
      // list.
      return this.link.getOppositeLinkEnd(this);
   }

   public void setAssociationEnd(AssociationEnd associationEnd) {
      this.associationEnd = associationEnd;
   }

   public AssociationEnd getAssociationEnd() {
      return this.associationEnd;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("LinkEnd [");
      sb.append("name = ");
      sb.append(getName());
      sb.append(", instance = ");
      sb.append(getInstance() == null ? "null" : getInstance().getName());
      sb.append(", link = ");
      sb.append(getLink() == null ? "null" : getLink().getName());
      sb.append(", associationEnd = ");
      sb.append(getAssociationEnd() == null ? "null" : getAssociationEnd().getName());
      sb.append("]");
      return sb.toString();
   }
}
