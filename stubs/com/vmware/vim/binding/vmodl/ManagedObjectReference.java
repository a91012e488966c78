// Stand-in for the VMODL managed object reference: an object's type, id and server guid.
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

public class ManagedObjectReference {
   private final String _type;
   private final String _value;
   private final String _serverGuid;

   public ManagedObjectReference(String type, String value, String serverGuid) {
      _type = type;
      _value = value;
      _serverGuid = serverGuid;
   }

   public String getType() {
      return _type;
   }

   public String getValue() {
      return _value;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference ref = (ManagedObjectReference) other;
      return _type.equals(ref._type) && _value.equals(ref._value)
            && Objects.equals(_serverGuid, ref._serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_type, _value, _serverGuid);
   }

   /**
    * The id alone, as the host names objects by it.
    */
   @Override
   public String toString() {
      return _value;
   }
}
