// Stand-in for the host's base of range formatters.
package fleet.common.code.formatter

abstract class RangeFormatter
