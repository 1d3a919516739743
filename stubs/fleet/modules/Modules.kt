// Stand-in for the launcher's module system (fleet.modules.api): only named as types here.
package fleet.modules.api

interface FleetModuleInfo

interface FleetModuleLayer
