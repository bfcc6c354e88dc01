// Stand-in for Amazon mobile ads' Ad marker interface.
package com.amazon.device.ads;

public interface Ad {}
