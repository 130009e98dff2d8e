/*
 * Holds the portfolio ribbon's display state: drop-down open flag, element lists for portrait
 * drop-down and landscape tablet layouts, a keyed map of static portrait elements, an orientation
 * flag and three nullable pending events.
 */
package atws.activity.account

/**
 * As a data class, equality and copy cover all eight properties, so the mutable event fields count
 * when two states are compared.
 */
data class PortfolioRibbonViewState(val isDropDownListOpened: Boolean,
                                    val portraitDropDownList: List<IRibbonElement>,
                                    val staticPortraitElementMap: Map<String, IRibbonElement>,
                                    val landScapeTabletList: List<IRibbonElement>,
                                    var isPortraitAndNotTablet: Boolean,
                                    var toggleDropDownEvent: ToggleDropDownEvent?,
                                    var ribbonVisibilityChangedEvent: RibbonVisibilityChangedEvent?,
                                    var ribbonElementsReorderedEvent: RibbonElementsReorderedEvent?)
