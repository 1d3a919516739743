// Stand-in for the launcher's tracing runtime (fleet.tracing.runtime): only named as a type here.
package fleet.tracing.runtime

interface Span
