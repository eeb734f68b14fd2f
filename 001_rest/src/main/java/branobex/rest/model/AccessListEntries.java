/*
 * Package-private holder for the Add and Remove item arrays referenced by AccessList.
 */
package branobex.rest.model;

class AccessListEntries {
    public AccessListItem[] Add;
    public AccessListItem[] Remove;
}
