/*
 * An order editor that adds nothing of its own to EnterKeyEditor and passes its editor type, item
 * and builder straight through.
 */
package activity.orders.editor

import atws.shared.activity.orders.FieldViewsBuilder
import atws.shared.activity.orders.oe2.Oe2EditorType

class DefaultOrderEditor(editorType: Oe2EditorType, orderParamItem: OrderEditorBase, builder: FieldViewsBuilder?) : EnterKeyEditor(editorType, orderParamItem, builder)
