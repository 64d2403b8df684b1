/*
 * The group's HashSet holds each child once; the shared stream itself is configured like any other
 * use case.
 */
package streamsharing

import camerainternal.UseCaseOptions
import core.CameraUseCase

/**
 * One camera stream shared by a group of child use cases.
 */
class SharedStream(val group: Group, config: UseCaseOptions) : CameraUseCase(config) {
    class Group(val children: HashSet<CameraUseCase>)
}
