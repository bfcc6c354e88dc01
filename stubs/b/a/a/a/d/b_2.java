// Stand-in for Amazon in-app purchasing's FulfillmentResult (obfuscated name b_2).
package b.a.a.a.d;

public enum b_2 { FULFILLED, UNAVAILABLE }
