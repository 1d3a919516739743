package fleet.dock.connectors

/**
 * With userHome "/h", "~/a" becomes "/h/a". Later tildes and paths without a leading tilde stay
 * unchanged.
 */
fun replaceTilda(path: String, userHome: String): String {
    // only the leading tilde stands for the home directory
    return if (path.startsWith("~")) userHome.let { path.replaceFirst("~", it) } else path
}
