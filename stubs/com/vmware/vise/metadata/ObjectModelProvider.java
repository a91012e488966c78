// Stand-in for the platform's provider of an object model to the search service.
package com.vmware.vise.metadata;

public interface ObjectModelProvider {
}
