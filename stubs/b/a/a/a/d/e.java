// Stand-in for Amazon in-app purchasing's ProductType (obfuscated name e).
package b.a.a.a.d;

public enum e { CONSUMABLE, ENTITLED, SUBSCRIPTION }
