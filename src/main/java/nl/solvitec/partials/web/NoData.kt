package nl.solvitec.partials.web

import java.io.Serializable

/**
 * Page data of a page that keeps none.
 */
class NoData : Serializable
