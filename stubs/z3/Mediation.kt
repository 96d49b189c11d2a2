// Stand-in for a Chartboost SDK internal (obfuscated `z3.Mediation`): which mediation asks for ads.
package z3

class Mediation(val name: String = "", val version: String = "")
