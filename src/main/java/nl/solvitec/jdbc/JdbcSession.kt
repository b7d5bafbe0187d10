package nl.solvitec.jdbc

/**
 * The dashboard's session of one browser.
 */
class JdbcSession
