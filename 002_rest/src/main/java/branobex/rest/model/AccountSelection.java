/*
 * Mutable bean for one identity's access selection, holding the identity name and id, a list of
 * AccessBody entries, and request metadata kept as strings. Each private field is read and written
 * only through its own getter and setter. None of these accessors checks its value, so any field
 * may be null.
 */
package branobex.rest.model;

import java.util.List;

public class AccountSelection {
    private String _identityName;
    /**
     * The list is stored and returned by reference, so changes a caller makes after setAccessList
     * or getAccessList show up in this object.
     */
    private List<AccessBody> _accessList;
    /**
     * The count and base index are held as strings, so parse them before doing any arithmetic.
     */
    private String _selectedUsersCount;
    private String _baseIndex;
    private String _name;
    private String _sysId;
    private String _identityId;

    public String getIdentityName() {
        return _identityName;
    }

    public void setIdentityName(String _identityName) {
        this._identityName = _identityName;
    }

    public List<AccessBody> getAccessList() {
        return _accessList;
    }

    public void setAccessList(List<AccessBody> _accessList) {
        this._accessList = _accessList;
    }

    public String getSelectedUsersCount() {
        return _selectedUsersCount;
    }

    public void setSelectedUsersCount(String _selectedUsersCount) {
        this._selectedUsersCount = _selectedUsersCount;
    }

    public String getBaseIndex() {
        return _baseIndex;
    }

    public void setBaseIndex(String _baseIndex) {
        this._baseIndex = _baseIndex;
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public String getSysId() {
        return _sysId;
    }

    public void setSysId(String _sysId) {
        this._sysId = _sysId;
    }

    public String getIdentityId() {
        return _identityId;
    }

    public void setIdentityId(String _identityId) {
        this._identityId = _identityId;
    }

    @Override
    public String toString() {
        // Null fields print as null, and each AccessBody in the list prints through Object's
        // default toString, since AccessBody does not override it.
        return "AccountSelection{" +
                "identityName='" + _identityName + '\'' +
                ", accessList=" + _accessList +
                ", selectedUsersCount='" + _selectedUsersCount + '\'' +
                ", baseIndex='" + _baseIndex + '\'' +
                ", name='" + _name + '\'' +
                ", sysId='" + _sysId + '\'' +
                ", identityId='" + _identityId + '\'' +
                '}';
    }
}
