// Stand-in for the host's node data (io.dcloud.uniapp.interfaces): what a page hands a new element.
package io.dcloud.uniapp.interfaces

interface INodeData
