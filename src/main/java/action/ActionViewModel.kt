/*
 * Makes the action config view model reachable under the action package name.
 */
package action

typealias ActionViewModel = actionconfig.ActionViewModel
