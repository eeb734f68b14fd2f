// Stand-in for the host application's workflow definition; not the real host.
package branobex.object;

import java.util.List;

public class Workflow extends BranoBexObject {
    private String type;
    private List<Variable> variableDefinitions;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Variable> getVariableDefinitions() {
        return variableDefinitions;
    }

    public void setVariableDefinitions(List<Variable> variableDefinitions) {
        this.variableDefinitions = variableDefinitions;
    }

    public Variable getVariableDefinition(String name) {
        if (variableDefinitions != null) {
            for (Variable variable : variableDefinitions) {
                if (variable.getName() != null && variable.getName().equals(name)) {
                    return variable;
                }
            }
        }
        return null;
    }

    public static class Variable {
        private String name;
        private String initializer;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getInitializer() {
            return initializer;
        }

        public void setInitializer(String initializer) {
            this.initializer = initializer;
        }
    }
}
