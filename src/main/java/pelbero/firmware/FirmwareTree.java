package pelbero.firmware;

import java.util.Iterator;

public abstract class FirmwareTree {
   /**
    * Depth-first, pre-order search across all root nodes; returns the first match, or null when
    * nothing matches.
    */
   public static FirmwareNode findNode(FirmwareRoot root, NodeType nodeType) {
      Iterator iterator = root.getNodes().iterator();

      FirmwareNode firmwareNode;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         // A null result means this subtree has no match, so the search moves on to the next root
         // node.
         firmwareNode = findInNode((FirmwareNode)iterator.next(), nodeType);
      } while(firmwareNode == null);

      return firmwareNode;
   }

   /**
    * A node that matches is returned without searching its children.
    */
   private static FirmwareNode findInNode(FirmwareNode firmwareNode, NodeType nodeType) {
      if(firmwareNode.getType() == nodeType) {
         return firmwareNode;
      } else {
         Iterator childIterator = firmwareNode.getChildren().iterator();

         FirmwareNode n;
         do {
            if(!childIterator.hasNext()) {
               return null;
            }

            n = findInNode((FirmwareNode)childIterator.next(), nodeType);
         } while(n == null);

         return n;
      }
   }

   public static void visitAll(FirmwareRoot root, FirmwareTree.NodeVisitor nodeVisitor) {
      Iterator iterator = root.getNodes().iterator();

      while(iterator.hasNext()) {
         visitNode((FirmwareNode)iterator.next(), nodeVisitor);
      }

   }

   /**
    * Visits the parent before its children; recursion depth grows with the depth of the tree.
    */
   private static void visitNode(FirmwareNode firmwareNode, FirmwareTree.NodeVisitor nodeVisitor) {
      nodeVisitor.visit(firmwareNode);
      Iterator childIterator = firmwareNode.getChildren().iterator();

      while(childIterator.hasNext()) {
         visitNode((FirmwareNode)childIterator.next(), nodeVisitor);
      }

   }

   public interface NodeVisitor {
      void visit(FirmwareNode firmwareNode);
   }
}
