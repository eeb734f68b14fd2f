package branobex.rest.model;

/**
 * List of Access items to add and to remove
 */
class AccessItemEntries {
     /**
      * Capitalized public arrays; renaming either changes the bound property name.
      */
     public AccessListItem[] Add;
     public AccessListItem[] Remove;

}
