/*
 * Lets package setup use util.ActivitySetup under the same name.
 */
package setup

typealias ActivitySetup = util.ActivitySetup
