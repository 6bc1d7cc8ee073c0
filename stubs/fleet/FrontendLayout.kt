// Stand-in for the host's window options.
package fleet.frontend.layout

class ShowOpts(val windowEntity: Any)
