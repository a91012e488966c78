// Stand-in for the platform's marker of a property provider.
package com.vmware.vise.data.query.internal;

public interface PropertyProviderBean {
}
