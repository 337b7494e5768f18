/* The source pages call prettyPrint() when they load; the sources are shown as they are written. */
function prettyPrint()
{
}
