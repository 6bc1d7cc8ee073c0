// Stand-in for the host's markup data.
package noria.model.components.editor

interface MarkupData
