/*
 * Searches and walks the section trees of an app.firmware.FirmwareImage. findNode returns the
 * first section of the requested type in depth-first, parent-before-children order across the
 * top-level sections, or null if none matches; visitAll calls the visitor on every section in that
 * same order.
 */
package pelbero.firmware;

import java.util.Iterator;

import app.firmware.FirmwareImage;
import app.firmware.FirmwareSection;
import app.firmware.FirmwareType;

public abstract class FirmwareTree {
   public static FirmwareSection findNode(FirmwareImage root, FirmwareType nodeType) {
      Iterator iterator = root.getSections().iterator();

      FirmwareSection firmwareNode;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         firmwareNode = findInNode((FirmwareSection)iterator.next(), nodeType);
      } while(firmwareNode == null);

      return firmwareNode;
   }

   /**
    * A matching node is returned without searching below it; children are tried in order and the
    * first hit stops the search.
    */
   private static FirmwareSection findInNode(FirmwareSection firmwareNode, FirmwareType nodeType) {
      if(firmwareNode.getType() == nodeType) {
         return firmwareNode;
      } else {
         Iterator childIterator = firmwareNode.getChildren().iterator();

         FirmwareSection n;
         do {
            if(!childIterator.hasNext()) {
               return null;
            }

            n = findInNode((FirmwareSection)childIterator.next(), nodeType);
         } while(n == null);

         return n;
      }
   }

   public static void visitAll(FirmwareImage root, FirmwareTree.NodeVisitor nodeVisitor) {
      Iterator iterator = root.getSections().iterator();

      while(iterator.hasNext()) {
         visitNode((FirmwareSection)iterator.next(), nodeVisitor);
      }

   }

   /**
    * Recursion depth equals the tree's depth.
    */
   private static void visitNode(FirmwareSection firmwareNode, FirmwareTree.NodeVisitor nodeVisitor) {
      nodeVisitor.visit(firmwareNode);
      Iterator childIterator = firmwareNode.getChildren().iterator();

      while(childIterator.hasNext()) {
         visitNode((FirmwareSection)childIterator.next(), nodeVisitor);
      }

   }

   /**
    * Callback that visitAll applies to each section.
    */
   public interface NodeVisitor {
      void visit(FirmwareSection firmwareNode);
   }
}
