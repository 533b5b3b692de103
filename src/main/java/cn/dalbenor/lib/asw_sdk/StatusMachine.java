/*
 * Package-private set of three states: none, registering and working.
 */
package cn.dalbenor.lib.asw_sdk;

enum StatusMachine
{
    None,
    Registering,
    Working
}
